package com.velrelor.app.xwywuxtfc.json;

/**
 * A speaker (reader) of the speaker list. content is the biography; img is an absolute address and
 * is returned as given. The id is kept as text because it travels as the "speakerid" string extra.
 */
public class SpeakerInfo {
    private String id;
    private String name;
    private String content;
    private String img;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getImg() {
        return img;
    }
}
