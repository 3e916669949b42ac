package com.velrelor.app.xwywuxtfc.json;

import java.io.Serializable;

/**
 * One tag of a book, from the book's "tag" array. ctid holds the tag ids the book is filed under
 * (matched with contains); name is the text shown. Serializable because it travels inside intent
 * extras and fragment arguments.
 */
public class BookTagInfo implements Serializable {
    private String ctid;
    private String name;

    public String getCtid() {
        return ctid;
    }

    public String getName() {
        return name;
    }
}
