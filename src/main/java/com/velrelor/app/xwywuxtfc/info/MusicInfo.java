/*
 * Carries one chapter's data between components as a Parcelable. writeToParcel flattens every
 * field in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The getters and setters give access to the same public fields.
 */
package com.velrelor.app.xwywuxtfc.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chapter of a book. Gson fills id, goodsid, name and url from the chapter list (keys are the
 * field names); the other fields are set by the code that builds the play queue. islocal and data
 * describe a downloaded chapter: data is then the path of the local file.
 */
public class MusicInfo implements Parcelable {

    public long id;
    public int goodsid;
    public String name;
    public String url;
    public long songId;
    public String musicName;
    public String artist;
    public String albumName;
    public int albumId;
    public String albumData;
    public int cateid;
    public int price;
    public int cash;
    public boolean islocal;
    public String data;

    public MusicInfo() {
    }

    /**
     * Reads must follow writeToParcel field by field and type by type. Inserting or reordering a
     * field on only one side shifts every later value, so that, for example, a String is read
     * where an int was written.
     */
    protected MusicInfo(Parcel in) {
        id = in.readLong();
        goodsid = in.readInt();
        name = in.readString();
        url = in.readString();
        songId = in.readLong();
        musicName = in.readString();
        artist = in.readString();
        albumName = in.readString();
        albumId = in.readInt();
        albumData = in.readString();
        cateid = in.readInt();
        price = in.readInt();
        cash = in.readInt();
        // The flag travels as an int, written as 1 or 0, and reading treats only 1 as true.
        islocal = in.readInt() == 1;
        data = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(goodsid);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeLong(songId);
        dest.writeString(musicName);
        dest.writeString(artist);
        dest.writeString(albumName);
        dest.writeInt(albumId);
        dest.writeString(albumData);
        dest.writeInt(cateid);
        dest.writeInt(price);
        dest.writeInt(cash);
        dest.writeInt(islocal ? 1 : 0);
        dest.writeString(data);
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this static CREATOR by name to rebuild MusicInfo objects and arrays from
     * a parcel.
     */
    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            return new MusicInfo(in);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getGoodsid() {
        return goodsid;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public void setAlbumData(String albumData) {
        this.albumData = albumData;
    }

    public void setCateid(int cateid) {
        this.cateid = cateid;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getCash() {
        return cash;
    }

    public void setCash(int cash) {
        this.cash = cash;
    }
}
