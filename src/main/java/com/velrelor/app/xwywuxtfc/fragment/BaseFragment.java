package com.velrelor.app.xwywuxtfc.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velrelor.app.xwywuxtfc.service.MediaService;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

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
        CommonUtils.registerAppReceiver(requireContext(), mPlaybackReceiver, filter);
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
