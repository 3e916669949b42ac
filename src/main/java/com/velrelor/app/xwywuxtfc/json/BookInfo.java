/*
 * Carries one book entry (ids, names, description, grade, image paths, tag list and price values)
 * and is Serializable so it can be passed in serialized form. Most getters return the stored
 * field, but the two image getters return url_head joined to the stored path, while their setters
 * store the raw path. A value read from getImg or getThumb_img is therefore not the same as what
 * was set.
 */
package com.velrelor.app.xwywuxtfc.json;

import com.velrelor.app.xwywuxtfc.commons.Urls;

import java.io.Serializable;
import java.util.ArrayList;

public class BookInfo implements Serializable {
    private String id;
    private String goodsid;
    private String name;
    private String description;
    private String grade;
    private String img;
    private String thumb_img;
    private String spetcher;
    private String albumid;
    private int categoryid;
    /**
     * The setter stores the caller's list itself, so later changes through either reference show
     * up in this object.
     */
    private   ArrayList<BookTagInfo> bookTagInfo;
    /**
     * Taken from Urls.NET_IMG when a new instance is constructed. Because the field is not
     * transient, Java serialization writes it out and restores it from the stream when the object
     * is read back.
     */
    private String url_head = Urls.NET_IMG;
    private int cash;
    private String CNcash;
    /**
     * open_count is a boxed Long that can be null, and unboxing a null value into a long throws
     * NullPointerException.
     */
    private Long open_count;
    private int price;

    public String getCNcash() {
        return CNcash;
    }

    public void setCNcash(String CNcash) {
        this.CNcash = CNcash;
    }

    public int getCash() {
        return cash;
    }

    public void setCash(int cash) {
        this.cash = cash;
    }

    public ArrayList<BookTagInfo> getBookTagInfo() {
        return bookTagInfo;
    }

    public void setBookTagInfo(ArrayList<BookTagInfo> bookTagInfo) {
        this.bookTagInfo = bookTagInfo;
    }

    /**
     * Joins url_head and the stored path. For example, url_head "h/" with img "a.png" gives
     * "h/a.png", and a null img gives "h/null". Passing this result back into setImg doubles the
     * prefix.
     */
    public String getImg() {
        return url_head + img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setThumb_img(String thumb_img) {
        this.thumb_img = thumb_img;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public int getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(int categoryid) {
        this.categoryid = categoryid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSpetcher() {
        return spetcher;
    }

    public void setSpetcher(String spetcher) {
        this.spetcher = spetcher;
    }

    public String getGoodsid() {
        return goodsid;
    }

    public void setGoodsid(String goodsid) {
        this.goodsid = goodsid;
    }

    /**
     * The same prefixing rule as getImg applies here, including the "null" text when thumb_img is
     * unset.
     */
    public String getThumb_img() {
        return url_head + thumb_img;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getOpen_count() {
        return open_count;
    }

    public void setOpen_count(Long open_count) {
        this.open_count = open_count;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public String toString() {
        // The raw stored thumb_img and url_head are printed separately here, not the prefixed path
        // that getThumb_img returns.
        return "BookInfo{" +
                "id='" + id + '\'' +
                ", goodsid='" + goodsid + '\'' +
                ", grade='" + grade + '\'' +
                ", thumb_img='" + thumb_img + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", spetcher='" + spetcher + '\'' +
                ", categoryid='" + categoryid + '\'' +
                ", albumid='" + albumid + '\'' +
                ", bookTagInfo=" + bookTagInfo +
                ", url_head='" + url_head + '\'' +
                ", open_count='" + open_count + '\'' +
                ", price='" + price + '\'' +
                ", cash='" + cash + '\'' +
                ", CNcash='" + CNcash + '\'' +
                '}';
    }
}
