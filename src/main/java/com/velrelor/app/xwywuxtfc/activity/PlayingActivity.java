/*
 * Shows what MusicPlayer is playing and controls it. Two update paths feed the same views.
 * updateTrackInfo(), called by BaseActivity on service connect, on start and on each playback
 * change, sets the names and the play/pause icon and then the progress. A Runnable on the main
 * handler refreshes only the progress, once a second, between onResume and onPause. While the user
 * drags the seek bar, these refreshes leave its thumb alone, and releasing it seeks MusicPlayer to
 * the chosen point.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.service.MusicPlayer;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

import java.util.Locale;

/**
 * The player screen: the current chapter and its book, the progress (refreshed every second while
 * the screen is in front, and draggable to seek) and a play/pause button.
 */
public class PlayingActivity extends BaseActivity {

    private TextView mTrackName, mAlbumName, mPosition, mDuration;
    private SeekBar mSeekBar;
    private ImageView mPlayPause;
    /**
     * True from touch start to touch stop on the seek bar, so the one-second refresh does not pull
     * the thumb back under the finger.
     */
    private boolean mIsTracking = false;
    private Handler mHandler = new Handler();

    private Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself, so it runs every second until onPause removes it.
            mHandler.postDelayed(mUpdateProgress, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing);
        // Registers with the app so that finishAllActivity() closes this screen too.
        MainApplication.getInstance().addActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.playing_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTrackName = (TextView) findViewById(R.id.playing_track_name);
        mAlbumName = (TextView) findViewById(R.id.playing_album_name);
        mPosition = (TextView) findViewById(R.id.playing_position);
        mDuration = (TextView) findViewById(R.id.playing_duration);
        mSeekBar = (SeekBar) findViewById(R.id.playing_seekbar);
        mPlayPause = (ImageView) findViewById(R.id.playing_play_pause);

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer.playOrPause();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsTracking = false;
                // The progress uses the same milliseconds as MusicPlayer.position(), since
                // updateProgress sets progress and max straight from position and duration.
                MusicPlayer.seek(seekBar.getProgress());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once now, and that run schedules the next one.
        mHandler.post(mUpdateProgress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback stops the loop while the screen is not in front.
        mHandler.removeCallbacks(mUpdateProgress);
    }

    @Override
    public void updateTrackInfo() {
        mTrackName.setText(MusicPlayer.getTrackName());
        mAlbumName.setText(MusicPlayer.getAlbumName());
        mPlayPause.setImageResource(MusicPlayer.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        updateProgress();
    }

    private void updateProgress() {
        long position = MusicPlayer.position();
        long duration = MusicPlayer.duration();
        // Max is reset on every update so that a new chapter's length applies; the long values are
        // cast to int.
        mSeekBar.setMax((int) duration);
        if (!mIsTracking) {
            mSeekBar.setProgress((int) position);
        }
        mPosition.setText(formatTime(position));
        mDuration.setText(formatTime(duration));
    }

    private static String formatTime(long millis) {
        // Example: 125000 ms gives 125 s, shown as "02:05". Minutes are not wrapped into hours, so
        // 3725000 ms shows "62:05".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
