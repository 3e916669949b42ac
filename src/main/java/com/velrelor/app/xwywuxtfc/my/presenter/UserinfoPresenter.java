/*
 * Presenter contract the account screen calls to request a user's info by id.
 */
package com.velrelor.app.xwywuxtfc.my.presenter;

public interface UserinfoPresenter {
    public void loadUserinfo(String keyName,String userid);
}
