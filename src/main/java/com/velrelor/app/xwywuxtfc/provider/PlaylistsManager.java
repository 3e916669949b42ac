package com.velrelor.app.xwywuxtfc.provider;

import android.content.Context;

/**
 * Local playlist store. The playlists ("bodan") and their books live on the server, so the
 * app keeps nothing here; callers only obtain the store.
 */
public class PlaylistsManager {

    private static final PlaylistsManager sInstance = new PlaylistsManager();

    private PlaylistsManager() {
    }

    public static PlaylistsManager getInstance(Context context) {
        return sInstance;
    }
}
