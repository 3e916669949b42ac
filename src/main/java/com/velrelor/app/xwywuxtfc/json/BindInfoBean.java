package com.velrelor.app.xwywuxtfc.json;

/**
 * One login bound to the account, from "info_detal": login_type is "phone" or "email" and
 * login_name the bound phone number or address.
 */
public class BindInfoBean {
    private String login_type;
    private String login_name;

    public String getLogin_type() {
        return login_type;
    }

    public String getLogin_name() {
        return login_name;
    }
}
