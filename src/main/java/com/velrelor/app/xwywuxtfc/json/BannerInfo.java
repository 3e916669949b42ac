package com.velrelor.app.xwywuxtfc.json;

/**
 * One banner of the recommend page. gid and cid are both 0 for a plain link banner, which opens
 * url; otherwise the banner opens the book gid of category cid. img is an absolute address and is
 * returned as given.
 */
public class BannerInfo {
    private String img;
    private int gid;
    private int cid;
    private String url;

    public String getImg() {
        return img;
    }

    public int getGid() {
        return gid;
    }

    public int getCid() {
        return cid;
    }

    public String getUrl() {
        return url;
    }
}
