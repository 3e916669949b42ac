package com.velrelor.app.xwywuxtfc.json;

/**
 * The logged-in user, filled by hand from the user info answer ("info" and "info_vip").
 * vip_end_time is in unix seconds; vip_lift_time greater than 0 means a lifetime VIP. Unset
 * fields keep 0 or null, so an id of 0 means no user was read.
 */
public class UserBean {
    private int id;
    private String img;
    private String nickname;
    private int status;
    private long vip_end_time;
    private int vip_lift_time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getVip_end_time() {
        return vip_end_time;
    }

    public void setVip_end_time(long vip_end_time) {
        this.vip_end_time = vip_end_time;
    }

    public int getVip_lift_time() {
        return vip_lift_time;
    }

    public void setVip_lift_time(int vip_lift_time) {
        this.vip_lift_time = vip_lift_time;
    }
}
