/*
 * Screen contract for the account view: toggling progress, receiving the parsed user and
 * bound-login list, and showing a load failure or raw user JSON.
 */
package com.velrelor.app.xwywuxtfc.my.view;

import com.velrelor.app.xwywuxtfc.json.BindInfoBean;
import com.velrelor.app.xwywuxtfc.json.UserBean;

import java.util.List;

public interface UserinfoView {
    public void showProgress();

    public void addUser(UserBean user);

    public void addBindInfo(List<BindInfoBean> bindInfoBeanList);

    public void hideProgress();

    public void showLoadFailMsg();

    public void showUserinfoContent(String userJson);

}
