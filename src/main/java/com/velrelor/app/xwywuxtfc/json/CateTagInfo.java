package com.velrelor.app.xwywuxtfc.json;

/**
 * A tag inside a category ("Tags" of the category detail). Each one becomes a tab, and its id is
 * the tag id that tab filters by.
 */
public class CateTagInfo {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
