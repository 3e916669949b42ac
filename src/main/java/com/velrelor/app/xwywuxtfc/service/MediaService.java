package com.velrelor.app.xwywuxtfc.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.info.MusicInfo;
import com.velrelor.app.xwywuxtfc.provider.MusicPlaybackState;
import com.velrelor.app.xwywuxtfc.provider.PlayHistory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Plays the chapter queue. The queue is an id array in play order plus a map from id to chapter
 * (a repeated id keeps one entry in the map). Every change of chapter or play state is announced
 * with the META_CHANGED broadcast, limited to this package. Bound locally through MusicPlayer; it
 * starts itself when a chapter is opened, so playback goes on when no activity is bound, and the
 * STOP_ACTION intent ends it. A priced chapter (cash above 0, not downloaded) plays in full only
 * for a VIP user or when its book was bought; for anyone else it stops at TRIAL_MILLIS, does not
 * move on, and the current activity shows the trial's end dialog.
 */
public class MediaService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String STOP_ACTION = "com.velrelor.app.xwywuxtfc.stop";
    public static final String META_CHANGED = "com.velrelor.app.xwywuxtfc.metachanged";
    /** The part of a priced chapter that plays unpaid: its first minute. */
    public static final int TRIAL_MILLIS = 60 * 1000;

    private final IBinder mBinder = new MediaBinder();
    private MediaPlayer mPlayer;
    private boolean mIsPrepared = false;
    private long[] mPlaylist = new long[0];
    private HashMap<Long, MusicInfo> mPlaylistInfo = new HashMap<>();
    private int mPlayPos = -1;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTrialCheck = new Runnable() {
        @Override
        public void run() {
            checkTrial();
        }
    };

    public class MediaBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);

        // The saved queue comes back without playing; play() opens its current chapter.
        MusicPlaybackState state = MusicPlaybackState.getInstance(this);
        ArrayList<MusicInfo> queue = state.getQueue();
        mPlaylist = new long[queue.size()];
        for (int i = 0; i < queue.size(); i++) {
            mPlaylist[i] = queue.get(i).id;
            mPlaylistInfo.put(mPlaylist[i], queue.get(i));
        }
        mPlayPos = state.getQueuePosition();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP_ACTION.equals(intent.getAction())) {
            stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mTrialCheck);
        mPlayer.release();
    }

    /**
     * Replaces the queue and plays list[position]. Asking again for the chapter that is already
     * current in the same queue only resumes it.
     */
    public void open(HashMap<Long, MusicInfo> infos, long[] list, int position) {
        if (list.length == 0) {
            return;
        }
        if (position == mPlayPos && Arrays.equals(list, mPlaylist)) {
            if (!isPlaying()) {
                play();
            }
            return;
        }
        mPlaylist = list.clone();
        mPlaylistInfo = new HashMap<>(infos);
        mPlayPos = position;
        openCurrentAndPlay();
    }

    /** Inserts the chapters after the current one; with an empty queue they start playing. */
    public void enqueueNext(HashMap<Long, MusicInfo> infos, long[] list) {
        int insert = mPlayPos + 1;
        long[] queue = new long[mPlaylist.length + list.length];
        System.arraycopy(mPlaylist, 0, queue, 0, insert);
        System.arraycopy(list, 0, queue, insert, list.length);
        System.arraycopy(mPlaylist, insert, queue, insert + list.length, mPlaylist.length - insert);
        mPlaylist = queue;
        mPlaylistInfo.putAll(infos);
        if (mPlayPos < 0) {
            mPlayPos = 0;
            openCurrentAndPlay();
        } else {
            saveQueue();
            notifyChange();
        }
    }

    private void openCurrentAndPlay() {
        MusicInfo info = getCurrentInfo();
        mPlayer.reset();
        mIsPrepared = false;
        try {
            mPlayer.setDataSource(info.islocal ? info.data : Urls.NET_MP3 + info.url);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        startService(new Intent(this, MediaService.class));
        // A downloaded chapter's albumId is the download list's own album number, not its book's.
        if (!info.islocal) {
            PlayHistory.getInstance(this).addRecentPlay(info.albumName, "" + info.albumId,
                    "" + info.cateid);
        }
        saveQueue();
        notifyChange();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        mp.start();
        checkTrial();
        notifyChange();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isTrial(getCurrentInfo())) {
            endTrial();
        } else if (mPlayPos + 1 < mPlaylist.length) {
            mPlayPos++;
            openCurrentAndPlay();
        } else {
            notifyChange();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Handled here so that a failed chapter does not count as completed.
        mIsPrepared = false;
        notifyChange();
        return true;
    }

    public void play() {
        if (mIsPrepared) {
            mPlayer.start();
            checkTrial();
            notifyChange();
        } else if (mPlayPos >= 0) {
            openCurrentAndPlay();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
            notifyChange();
        }
    }

    /** Stops playback; the queue is kept. */
    public void stop() {
        mPlayer.reset();
        mIsPrepared = false;
        notifyChange();
    }

    public void clearQueue() {
        mPlaylist = new long[0];
        mPlaylistInfo = new HashMap<>();
        mPlayPos = -1;
        MusicPlaybackState.getInstance(this).clearQueue();
        stop();
    }

    public void seek(long position) {
        if (mIsPrepared) {
            mPlayer.seekTo((int) position);
            checkTrial();
        }
    }

    public boolean isPlaying() {
        return mIsPrepared && mPlayer.isPlaying();
    }

    public long duration() {
        return mIsPrepared ? mPlayer.getDuration() : 0;
    }

    public long position() {
        return mIsPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public int getQueueSize() {
        return mPlaylist.length;
    }

    /** The current chapter, or null when the queue is empty. */
    public MusicInfo getCurrentInfo() {
        return mPlayPos >= 0 ? mPlaylistInfo.get(mPlaylist[mPlayPos]) : null;
    }

    /** Id of the current chapter, -1 when the queue is empty. */
    public long getAudioId() {
        return mPlayPos >= 0 ? mPlaylist[mPlayPos] : -1;
    }

    /** A priced net chapter of a book that the user neither bought nor has VIP for. */
    private boolean isTrial(MusicInfo info) {
        MainApplication app = MainApplication.getInstance();
        // Net chapters carry their book's goodsid as albumId (the bodan queue sets no goodsid).
        return info != null && info.cash > 0 && !info.islocal && !app.isPaid
                && !app.bookPaidID.contains("" + info.albumId);
    }

    /** Ends a trial that has reached TRIAL_MILLIS, else looks again when it should have. */
    private void checkTrial() {
        mHandler.removeCallbacks(mTrialCheck);
        if (!mIsPrepared || !isTrial(getCurrentInfo())) {
            return;
        }
        long left = TRIAL_MILLIS - mPlayer.getCurrentPosition();
        if (left <= 0) {
            endTrial();
        } else if (mPlayer.isPlaying()) {
            mHandler.postDelayed(mTrialCheck, left);
        }
    }

    private void endTrial() {
        stop();
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null) {
            ShowManager.showShitingDialog(activity);
        }
    }

    private void saveQueue() {
        ArrayList<MusicInfo> queue = new ArrayList<>();
        for (long id : mPlaylist) {
            queue.add(mPlaylistInfo.get(id));
        }
        MusicPlaybackState.getInstance(this).saveQueue(queue, mPlayPos);
    }

    private void notifyChange() {
        sendBroadcast(new Intent(META_CHANGED).setPackage(getPackageName()));
    }
}
