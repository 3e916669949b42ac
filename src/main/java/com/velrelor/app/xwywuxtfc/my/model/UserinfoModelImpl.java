/*
 * Posts the user id to the account-info endpoint through OkHttpUtils and parses the response twice
 * with UserJsonUtils: once for the user bean and once for the bound-login list. The listener then
 * gets onSuccess followed by onSuccessBindInfo, or only onFailure if the request fails.
 */
package com.velrelor.app.xwywuxtfc.my.model;

import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.json.BindInfoBean;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.my.UserJsonUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserinfoModelImpl implements UserinfoModel {

    private static final String TAG = "UserinfoModelImpl";

    @Override
    public void loadUserinfo(final String keyName, final String userid, final OnLoadUserInfoListener listener) {

         // Only the uid goes into the request; keyName is accepted but not sent.
         Map<String, Object> params = new HashMap<>();
        params.put("uid",userid);
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {

                UserBean user = UserJsonUtils.readJsonUserListBeans(response,"info");
                List<BindInfoBean> list = UserJsonUtils.readJsonBinInfoListBeans(response, "info_detal");
                // The user is delivered before the bind list, so a listener can rely on having the
                // user when the list arrives. The list may be null when the "info_detal" node is
                // absent.
                listener.onSuccess(user);
                listener.onSuccessBindInfo(list);
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure("load news detail info failure.", e);
            }
        };

        OkHttpUtils.post(Urls.ACCOUNT_USER_INFO, callback, params);

    }
}
