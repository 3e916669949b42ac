package com.velrelor.app.xwywuxtfc.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.service.MediaService;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

/**
 * Base of every activity of the app. It keeps the player service bound while the activity is
 * alive and calls updateTrackInfo() when the service connects, when the activity starts and, while
 * it is started, on every chapter or play-state change reported by MediaService.
 */
public class BaseActivity extends AppCompatActivity {

    private boolean mShowQuickControl = true;
    private boolean mReceiverRegistered = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            updateTrackInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTrackInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicPlayer.bindToService(this, mConnection);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mShowQuickControl) {
            IntentFilter filter = new IntentFilter(MediaService.META_CHANGED);
            CommonUtils.registerAppReceiver(this, mPlaybackReceiver, filter);
            mReceiverRegistered = true;
            updateTrackInfo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mReceiverRegistered) {
            unregisterReceiver(mPlaybackReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MusicPlayer.unbindFromService(this);
    }

    /** Called when the chapter or the play state changes. */
    public void updateTrackInfo() {
    }

    /**
     * Whether this activity follows the player. With false (set before onStart) it does not listen
     * for playback changes, so updateTrackInfo() is not called for them.
     */
    public void showQuickControl(boolean show) {
        mShowQuickControl = show;
    }

    /** Applies the current theme colour to the status bar. */
    public void changeTheme() {
        getWindow().setStatusBarColor(ThemeUtils.getColorById(this, R.color.theme_color_primary));
    }
}
