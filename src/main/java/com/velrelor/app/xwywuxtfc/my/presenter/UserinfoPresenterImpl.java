/*
 * Connects a UserinfoView to a UserinfoModelImpl. A load request shows progress and passes this
 * object to the model as its listener, and each callback hides progress before handing the user,
 * the bind list or the failure to the view.
 */
package com.velrelor.app.xwywuxtfc.my.presenter;

import android.content.Context;

import com.velrelor.app.xwywuxtfc.json.BindInfoBean;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.my.model.OnLoadUserInfoListener;
import com.velrelor.app.xwywuxtfc.my.model.UserinfoModel;
import com.velrelor.app.xwywuxtfc.my.model.UserinfoModelImpl;
import com.velrelor.app.xwywuxtfc.my.view.UserinfoView;

import java.util.List;

public class UserinfoPresenterImpl implements UserinfoPresenter, OnLoadUserInfoListener {

    private UserinfoView mUserInfoView;
    private UserinfoModel muserModel;
    private Context mContent;

    public UserinfoPresenterImpl(UserinfoView view) {
        this.mUserInfoView = view;
        this.muserModel = new UserinfoModelImpl();
    }


    @Override
    public void loadUserinfo(String keyName, String userid) {
        mUserInfoView.showProgress();
        muserModel.loadUserinfo(keyName,userid,this);
    }

    @Override
    public void onSuccess(UserBean userBean) {
        mUserInfoView.hideProgress();
        mUserInfoView.addUser(userBean);
    }

    @Override
    public void onSuccessBindInfo(List<BindInfoBean> bindInfoBeanList) {
        // Progress is hidden again here because a successful load calls both onSuccess and
        // onSuccessBindInfo, so hideProgress runs twice per success.
        mUserInfoView.hideProgress();
        mUserInfoView.addBindInfo(bindInfoBeanList);
    }

    @Override
    public void onFailure(String msg, Exception e) {
        // Neither msg nor e reaches the view; it only gets a generic failure call.
        mUserInfoView.hideProgress();
        mUserInfoView.showLoadFailMsg();
    }
}
