/*
 * Keeps one MediaService reference for the whole app. It is set when a bind connects, and dropped
 * on disconnect or when the last registered context unbinds. Each command forwards to the service
 * and is silently ignored while no connection is up, so callers should send commands only after
 * their callback's onServiceConnected has run. Connections are tracked per Context, so unbinding
 * needs the same Context object that was used to bind.
 */
package com.velrelor.app.xwywuxtfc.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velrelor.app.xwywuxtfc.info.MusicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Static access to MediaService for the UI. Each activity binds while it is alive; the service
 * reference is dropped when the last one unbinds. While no service is bound, commands do nothing
 * and the getters return 0, null, false, or -1 for the current id.
 */
public class MusicPlayer {

    private static MediaService mService = null;
    /**
     * One connection per context. A context whose bindService returned false is never stored, and
     * a later bind from the same context replaces its entry.
     */
    private static final HashMap<Context, ServiceBinder> mConnectionMap = new HashMap<>();

    public static void bindToService(Context context, ServiceConnection callback) {
        ServiceBinder binder = new ServiceBinder(callback);
        if (context.bindService(new Intent(context, MediaService.class), binder,
                Context.BIND_AUTO_CREATE)) {
            mConnectionMap.put(context, binder);
        }
    }

    public static void unbindFromService(Context context) {
        ServiceBinder binder = mConnectionMap.remove(context);
        if (binder == null) {
            return;
        }
        context.unbindService(binder);
        // Other contexts that are still bound keep the reference alive; only the last unbind
        // clears it.
        if (mConnectionMap.isEmpty()) {
            mService = null;
        }
    }

    private static final class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other kind leaves mService null, so every command stays a no-op.
            mService = service instanceof MediaService.MediaBinder
                    ? ((MediaService.MediaBinder) service).getService() : null;
            // The callback runs after mService is set, so it can already call MusicPlayer's
            // commands.
            mCallback.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The callback still sees the service here; the reference is cleared only afterwards.
            mCallback.onServiceDisconnected(name);
            mService = null;
        }
    }

    /** Replaces the queue with list (chapters looked up in infos) and plays list[position]. */
    public static void playAll(HashMap<Long, MusicInfo> infos, long[] list, int position,
                               boolean forceShuffle) {
        if (mService == null) {
            return;
        }
        // The ids are copied before shuffling, so the caller's array keeps its order. Position is
        // reset to 0, so playback begins with the first id of the new order. Since open() only
        // resumes when both list and position match the queue, a shuffled list that differs from
        // the queue replaces it.
        if (forceShuffle) {
            ArrayList<Long> ids = new ArrayList<>();
            for (long id : list) {
                ids.add(id);
            }
            Collections.shuffle(ids);
            list = new long[ids.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = ids.get(i);
            }
            position = 0;
        }
        mService.open(infos, list, position);
    }

    /** Queues the chapters right after the current one. */
    public static void playNext(Context context, HashMap<Long, MusicInfo> map, long[] list) {
        if (mService != null) {
            mService.enqueueNext(map, list);
        }
    }

    public static void playOrPause() {
        if (mService == null) {
            return;
        }
        // isPlaying is false while the chapter is still preparing or after stop(). In that case
        // play() reopens the current chapter instead of resuming it.
        if (mService.isPlaying()) {
            mService.pause();
        } else {
            mService.play();
        }
    }

    public static void seek(long position) {
        if (mService != null) {
            mService.seek(position);
        }
    }

    public static void stop() {
        if (mService != null) {
            mService.stop();
        }
    }

    public static void clearQueue() {
        if (mService != null) {
            mService.clearQueue();
        }
    }

    public static int getQueueSize() {
        return mService == null ? 0 : mService.getQueueSize();
    }

    public static long getCurrentAudioId() {
        return mService == null ? -1 : mService.getAudioId();
    }

    /** Name of the current chapter. */
    public static String getTrackName() {
        MusicInfo info = mService == null ? null : mService.getCurrentInfo();
        return info == null ? null : info.musicName;
    }

    /** Name of the book the current chapter belongs to. */
    public static String getAlbumName() {
        MusicInfo info = mService == null ? null : mService.getCurrentInfo();
        return info == null ? null : info.albumName;
    }

    public static boolean isPlaying() {
        return mService != null && mService.isPlaying();
    }

    public static long duration() {
        return mService == null ? 0 : mService.duration();
    }

    public static long position() {
        return mService == null ? 0 : mService.position();
    }
}
