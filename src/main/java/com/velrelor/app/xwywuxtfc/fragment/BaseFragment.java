package com.velrelor.app.xwywuxtfc.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.velrelor.app.xwywuxtfc.service.MediaService;

/**
 * A fragment that follows the player: while it is started, every chapter or play-state change
 * reported by MediaService calls updateTrackInfo(). The host activity keeps the service bound.
 */
public class BaseFragment extends AttachFragment {

    private final BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTrackInfo();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MediaService.META_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(mPlaybackReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(mPlaybackReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        requireContext().unregisterReceiver(mPlaybackReceiver);
    }

    /** Called when the chapter or the play state changes. */
    public void updateTrackInfo() {
    }
}
