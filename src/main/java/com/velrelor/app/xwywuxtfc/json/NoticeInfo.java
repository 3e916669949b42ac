package com.velrelor.app.xwywuxtfc.json;

/**
 * An official notice. context is HTML; create_time is in unix seconds; is_read is 0 while unread
 * and greater than 0 once read. img is an absolute address and is returned as given.
 */
public class NoticeInfo {
    private int id;
    private String title;
    private String context;
    private String img;
    private long create_time;
    private int is_read;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContext() {
        return context;
    }

    public String getImg() {
        return img;
    }

    public long getCreate_time() {
        return create_time;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }
}
