package com.velrelor.app.xwywuxtfc.json;

/**
 * A personal message. content is HTML; create_time is in unix seconds; status is 0 while unread
 * and greater than 0 once read.
 */
public class MsgInfo {
    private int id;
    private String content;
    private long create_time;
    private int status;

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public long getCreate_time() {
        return create_time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
