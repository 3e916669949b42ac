/*
 * Turns the account-info response text into a UserBean and a list of BindInfoBean. It uses
 * org.json for the user fields, and Gson's tree parser plus JsonUtils.deserialize for the
 * bound-login list. Both methods catch every exception and log it, so callers get partial results,
 * or null for a missing list node, rather than an error.
 */
package com.velrelor.app.xwywuxtfc.my;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrelor.app.xwywuxtfc.json.BindInfoBean;
import com.velrelor.app.xwywuxtfc.json.UserBean;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserJsonUtils {

    private static final String TAG = "UserJsonUtils";

    /**
     * 读取json字符串->用户数据
     *
     * @param json        json字符串
     */
    public static UserBean readJsonUserListBeans(String json, String primaryNode) {

        // The bean is created before parsing, so on failure the fields set before the bad key keep
        // their values. For example, with a valid "info" but no "info_vip", the id, img, nickname
        // and status are filled and both VIP fields are left as constructed. primaryNode is not
        // read; the keys "info" and "info_vip" are fixed.
        UserBean mUseBean = new UserBean();
        try {
            JSONObject jObject = new JSONObject(json);
            JSONObject jObject_info = jObject.getJSONObject("info");
            mUseBean.setId(jObject_info.getInt("id"));
            mUseBean.setImg(jObject_info.getString("img"));
            mUseBean.setNickname(jObject_info.getString("nickname"));
            mUseBean.setStatus(jObject_info.getInt("status"));

            JSONObject jObject_info_vip = jObject.getJSONObject("info_vip");
            mUseBean.setVip_end_time(jObject_info_vip.getLong("vip_end_time"));
            mUseBean.setVip_lift_time(jObject_info_vip.getInt("vip_lift_time"));
        } catch (Exception e) {
            Log.e(TAG, "readJsonNewsBeans error", e);
        }

        return mUseBean;
    }

    /**
     * 读取json字符串->集合数据
     *
     * @param json        json字符串
     * @param primaryNode json跟节点
     */
    public static List<BindInfoBean> readJsonBinInfoListBeans(String json, String primaryNode) {
        List<BindInfoBean> list = new ArrayList<BindInfoBean>();
        JsonParser parser = new JsonParser();
        try {
            JsonElement element = parser.parse(json).getAsJsonObject().get(primaryNode);
            // A missing node gives null, not an empty list. A node that is not an array, or that
            // holds a non-object entry, throws into the catch, and the beans added so far are
            // returned.
            if (element == null) {
                return null;
            }

            JsonArray array = element.getAsJsonArray();
            int len = array.size();
            for (int i = 0; i < len; ++i) {
                JsonObject jo = array.get(i).getAsJsonObject();
                BindInfoBean bean = JsonUtils.deserialize(jo, BindInfoBean.class);
                list.add(bean);
            }
        } catch (Exception e) {
            Log.e(TAG, "readJsonNewsBeans error", e);
        }

        return list;
    }
}
