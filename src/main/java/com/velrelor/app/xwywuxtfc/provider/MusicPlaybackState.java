package com.velrelor.app.xwywuxtfc.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.uitl.JsonUtils;

import java.util.ArrayList;

/**
 * The saved play queue: the chapters in queue order and the index of the current one. MediaService
 * writes it whenever the queue or the current chapter changes and reads it back when it starts.
 */
public class MusicPlaybackState {

    private static final String PREFS_NAME = "playback_state";
    private static final String KEY_QUEUE = "queue";
    private static final String KEY_POSITION = "position";

    private final SharedPreferences mPreferences;

    private MusicPlaybackState(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static MusicPlaybackState getInstance(Context context) {
        return new MusicPlaybackState(context.getApplicationContext());
    }

    public void saveQueue(ArrayList<MusicInfo> queue, int position) {
        mPreferences.edit()
                .putString(KEY_QUEUE, JsonUtils.serialize(queue))
                .putInt(KEY_POSITION, position)
                .apply();
    }

    /** The saved chapters, or an empty list when nothing is saved. */
    public ArrayList<MusicInfo> getQueue() {
        String json = mPreferences.getString(KEY_QUEUE, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return JsonUtils.deserialize(json, new TypeToken<ArrayList<MusicInfo>>() {
        }.getType());
    }

    /** Index of the current chapter in the saved queue, -1 when there is none. */
    public int getQueuePosition() {
        return mPreferences.getInt(KEY_POSITION, -1);
    }

    public void clearQueue() {
        mPreferences.edit().clear().apply();
    }
}
