/*
 * A single callback, changeTo, that receives an int item to switch to.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

public interface ChangeView {
    public void changeTo(int item);
}
