/*
 * Holds one book's listing, rating and pricing values as mutable fields, each with a getter that
 * returns it and a setter that overwrites it. No method here derives, checks or links one value to
 * another. toString flattens every field into a single line of text. The class implements
 * Parcelable, and describeContents reports no special parcel contents.
 */
package com.velrelor.app.xwywuxtfc.json;

import android.os.Parcel;
import android.os.Parcelable;

public class Book implements Parcelable {
    /**
     * id and categoryId are primitive ints, so they read 0 until set, and a zero id looks the same
     * as one that was never assigned.
     */
    private int id;
    private int categoryId;
    /**
     * The String fields start as null, and their getters return null until a setter runs; nothing
     * here substitutes an empty string.
     */
    private String name;
    private String cover;
    private String bigImg;
    private String auther;
    private String reader;
    private String describe;
    /**
     * state is stored as a bare int, and setState accepts any value without a range check.
     */
    private int state;
    private int price;
    private int cash;
    /**
     * cncash is a String while cash is an int; they are stored separately, so setting one leaves
     * the other unchanged.
     */
    private String cncash;

    public String getCncash() {
        return cncash;
    }

    public void setCncash(String cncash) {
        this.cncash = cncash;
    }

    public int getCash() {
        return cash;
    }

    public void setCash(int cash) {
        this.cash = cash;
    }

    /**
     * The fields declared below the cash accessors behave the same as the earlier ones, because
     * Java field order has no effect; toString prints fields in its own fixed order.
     */
    private int totaltimes;
    private String copyright;
    private int totalClick;
    private int totalGrade;
    private int gradeAdd;
    /**
     * score is a String, while totalGrade and gradeAdd are ints, and no code here computes score
     * from them.
     */
    private String score;
    private int history;
    /**
     * history and startPosition accept any int, including negative values, because their setters
     * do no range check.
     */
    private int startPosition;
    private int categoryCash;
    private String categoryName;
    private String extendUrl;
    /**
     * Price and cash values are kept for four periods (month, season, year, lifetime) as eight
     * independent ints that default to 0; no setter keeps a price and its matching cash value in
     * step.
     */
    private int price_month;
    private int price_season;
    private int price_year;
    private int price_lifetime;
    private int cash_month;
    private int cash_season;
    private int cash_year;
    private int cash_lifetime;
    /**
     * The cate_ fields repeat the book-level period fields as separate storage, so changing
     * price_month does not change cate_price_month, and the reverse is also true.
     */
    private int cate_price_month;
    private int cate_price_season;
    private int cate_price_year;
    private int cate_price_lifetime;
    private int cate_cash_month;
    private int cate_cash_season;
    private int cate_cash_year;
    private int cate_cash_lifetime;

    /**
     * The cate_ accessors below are plain reads and writes with no validation; a caller that needs
     * a fallback to the book-level value has to pick it itself.
     */
    public int getCate_price_month() {
        return cate_price_month;
    }

    public void setCate_price_month(int cate_price_month) {
        this.cate_price_month = cate_price_month;
    }

    public int getCate_price_season() {
        return cate_price_season;
    }

    public void setCate_price_season(int cate_price_season) {
        this.cate_price_season = cate_price_season;
    }

    public int getCate_price_year() {
        return cate_price_year;
    }

    public void setCate_price_year(int cate_price_year) {
        this.cate_price_year = cate_price_year;
    }

    public int getCate_price_lifetime() {
        return cate_price_lifetime;
    }

    public void setCate_price_lifetime(int cate_price_lifetime) {
        this.cate_price_lifetime = cate_price_lifetime;
    }

    public int getCate_cash_month() {
        return cate_cash_month;
    }

    public void setCate_cash_month(int cate_cash_month) {
        this.cate_cash_month = cate_cash_month;
    }

    public int getCate_cash_season() {
        return cate_cash_season;
    }

    public void setCate_cash_season(int cate_cash_season) {
        this.cate_cash_season = cate_cash_season;
    }

    public int getCate_cash_year() {
        return cate_cash_year;
    }

    public void setCate_cash_year(int cate_cash_year) {
        this.cate_cash_year = cate_cash_year;
    }

    public int getCate_cash_lifetime() {
        return cate_cash_lifetime;
    }

    public void setCate_cash_lifetime(int cate_cash_lifetime) {
        this.cate_cash_lifetime = cate_cash_lifetime;
    }

    /**
     * categoryCash is separate from the four cate_cash_ period fields, and nothing here connects
     * it to them.
     */
    public int getCategoryCash() {
        return categoryCash;
    }

    public void setCategoryCash(int categoryCash) {
        this.categoryCash = categoryCash;
    }

    public int getTotaltimes() {
        return totaltimes;
    }

    public void setTotaltimes(int totaltimes) {
        this.totaltimes = totaltimes;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public int getTotalClick() {
        return totalClick;
    }

    public void setTotalClick(int totalClick) {
        this.totalClick = totalClick;
    }

    public int getTotalGrade() {
        return totalGrade;
    }

    public void setTotalGrade(int totalGrade) {
        this.totalGrade = totalGrade;
    }

    public int getGradeAdd() {
        return gradeAdd;
    }

    public void setGradeAdd(int gradeAdd) {
        this.gradeAdd = gradeAdd;
    }

    public int getId() {
        return id;
    }

    /**
     * The setter overwrites id without any uniqueness or sign check.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getBigImg() {
        return bigImg;
    }

    public void setBigImg(String bigImg) {
        this.bigImg = bigImg;
    }

    public String getAuther() {
        return auther;
    }

    public void setAuther(String auther) {
        this.auther = auther;
    }

    public String getReader() {
        return reader;
    }

    public void setReader(String reader) {
        this.reader = reader;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    /**
     * getState and setState are separated by the price accessors, but they still read and write
     * the single state field.
     */
    public int getState() {
        return state;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * The book-level period accessors store and return values exactly as given, and no totals or
     * conversions are computed here.
     */
    public int getPrice_month() {
        return price_month;
    }

    public void setPrice_month(int price_month) {
        this.price_month = price_month;
    }

    public int getPrice_season() {
        return price_season;
    }

    public void setPrice_season(int price_season) {
        this.price_season = price_season;
    }

    public int getPrice_year() {
        return price_year;
    }

    public void setPrice_year(int price_year) {
        this.price_year = price_year;
    }

    public int getPrice_lifetime() {
        return price_lifetime;
    }

    public void setPrice_lifetime(int price_lifetime) {
        this.price_lifetime = price_lifetime;
    }

    public int getCash_month() {
        return cash_month;
    }

    public void setCash_month(int cash_month) {
        this.cash_month = cash_month;
    }

    public int getCash_season() {
        return cash_season;
    }

    public void setCash_season(int cash_season) {
        this.cash_season = cash_season;
    }

    public int getCash_year() {
        return cash_year;
    }

    public void setCash_year(int cash_year) {
        this.cash_year = cash_year;
    }

    public int getCash_lifetime() {
        return cash_lifetime;
    }

    public void setCash_lifetime(int cash_lifetime) {
        this.cash_lifetime = cash_lifetime;
    }

    /**
     * extendUrl is returned exactly as stored. Unlike the image getters in BookInfo, this getter
     * adds no URL prefix.
     */
    public String getExtendUrl() {
        return extendUrl;
    }

    public void setExtendUrl(String extendUrl) {
        this.extendUrl = extendUrl;
    }

    @Override
    public String toString() {
        // The text is built with string concatenation, so a null String field appears as the word
        // null; for example, an unset name gives name='null'. Because describe is included in
        // full, the output can be long.
        return "Book{" +
                "id=" + id +
                ", categoryId=" + categoryId +
                ", name='" + name + '\'' +
                ", cover='" + cover + '\'' +
                ", bigImg='" + bigImg + '\'' +
                ", auther='" + auther + '\'' +
                ", reader='" + reader + '\'' +
                ", describe='" + describe + '\'' +
                ", state=" + state +
                ", price=" + price +
                ", cash=" + cash +
                ", cncash=" + cncash +
                ", totaltimes=" + totaltimes +
                ", copyright='" + copyright + '\'' +
                ", totalClick=" + totalClick +
                ", totalGrade=" + totalGrade +
                ", gradeAdd=" + gradeAdd +
                ", score='" + score + '\'' +
                ", history=" + history +
                ", startPosition=" + startPosition +
                ", categoryCash=" + categoryCash +
                ", categoryName='" + categoryName + '\'' +
                ", extendUrl='" + extendUrl + '\'' +
                ", price_month=" + price_month +
                ", price_season=" + price_season +
                ", price_year=" + price_year +
                ", price_lifetime=" + price_lifetime +
                ", cash_month=" + cash_month +
                ", cash_season=" + cash_season +
                ", cash_year=" + cash_year +
                ", cash_lifetime=" + cash_lifetime +
                ", cate_price_month=" + cate_price_month +
                ", cate_price_season=" + cate_price_season +
                ", cate_price_year=" + cate_price_year +
                ", cate_price_lifetime=" + cate_price_lifetime +
                ", cate_cash_month=" + cate_cash_month +
                ", cate_cash_season=" + cate_cash_season +
                ", cate_cash_year=" + cate_cash_year +
                ", cate_cash_lifetime=" + cate_cash_lifetime +
                '}';
    }

    @Override
    public int describeContents() {
        // Returning 0 means no special objects, such as file descriptors, are flagged in the
        // parcel contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
