package com.velrelor.app.xwywuxtfc.json;

/**
 * A playlist ("bodan"), from the album lists and the user's own playlists. img is an absolute
 * address and is returned as given, so it may be null.
 */
public class BoDanInfo {
    private Long id;
    private String name;
    private String img;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }
}
