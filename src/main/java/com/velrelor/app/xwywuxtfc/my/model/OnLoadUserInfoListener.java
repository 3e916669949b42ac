/*
 * Callback contract through which the user-info model reports the parsed user, the bound-login
 * list, or a failure with a message and the exception.
 */
package com.velrelor.app.xwywuxtfc.my.model;

import com.velrelor.app.xwywuxtfc.json.BindInfoBean;
import com.velrelor.app.xwywuxtfc.json.UserBean;

import java.util.List;

public interface OnLoadUserInfoListener {
    public void onSuccess(UserBean userBean);

    public void onSuccessBindInfo(List<BindInfoBean> bindInfoBeanList);

    public void onFailure(String msg, Exception e);

}
