package com.velrelor.app.xwywuxtfc.json;

/**
 * A book category of the category page. The id is kept as text because it is passed on as the
 * "cateid" string extra. img is an absolute address and is returned as given.
 */
public class CategoryInfo {
    private String id;
    private String name;
    private String img;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }
}
