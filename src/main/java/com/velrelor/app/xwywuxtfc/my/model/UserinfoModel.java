/*
 * Model contract for starting a load of a user's account info, with results delivered to an
 * OnLoadUserInfoListener.
 */
package com.velrelor.app.xwywuxtfc.my.model;

public interface UserinfoModel {
    public void loadUserinfo(String keyName,String userid,OnLoadUserInfoListener listener);
}
