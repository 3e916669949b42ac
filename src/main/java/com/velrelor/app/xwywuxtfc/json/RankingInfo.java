/*
 * Holds three public String fields that callers read and write directly.
 */
package com.velrelor.app.xwywuxtfc.json;

public class RankingInfo {
    public String spetcher;
    public String goodsid;
    public String name;
}
