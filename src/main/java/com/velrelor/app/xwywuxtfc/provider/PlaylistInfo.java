package com.velrelor.app.xwywuxtfc.provider;

import android.content.Context;

/**
 * Local store of playlist details. The playlists ("bodan") and their books live on the
 * server, so the app keeps nothing here; callers only obtain the store.
 */
public class PlaylistInfo {

    private static final PlaylistInfo sInstance = new PlaylistInfo();

    private PlaylistInfo() {
    }

    public static PlaylistInfo getInstance(Context context) {
        return sInstance;
    }
}
