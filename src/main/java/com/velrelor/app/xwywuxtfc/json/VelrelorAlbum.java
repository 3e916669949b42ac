package com.velrelor.app.xwywuxtfc.json;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An album handed to NetMoreFragment as its "music" argument. It carries no data of its own, so
 * it writes nothing to the parcel and reads nothing back.
 */
public class VelrelorAlbum implements Parcelable {

    public VelrelorAlbum() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<VelrelorAlbum> CREATOR = new Creator<VelrelorAlbum>() {
        @Override
        public VelrelorAlbum createFromParcel(Parcel in) {
            return new VelrelorAlbum();
        }

        @Override
        public VelrelorAlbum[] newArray(int size) {
            return new VelrelorAlbum[size];
        }
    };
}
