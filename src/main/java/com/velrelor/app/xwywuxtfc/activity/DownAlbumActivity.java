/*
 * Shows one downloaded album. It reads the album id and name from the launching Intent, puts the
 * name in the toolbar title, and places an AlbumDetailFragment for that id in the down_albuminfo
 * container. The caller must supply extras, because getExtras returns null without them and the
 * getLong call then throws.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.AlbumDetailFragment;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

public class DownAlbumActivity extends BaseActivity {
    private String TAG = "DownAlbumActivity";

    private String albumName;
    private long albumid;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_down_album);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent=getIntent();
        Bundle bundle = intent.getExtras();
        // getLong returns 0 when the "album_id" key is absent, so a caller that omits it loads
        // album 0.
        albumid =  bundle.getLong("album_id");
        albumName = intent.getStringExtra("album_name");

        actionBar.setTitle(albumName);
        switchFirst();
    }

    public void switchFirst() {
        // Uses replace rather than add, so calling this again swaps the fragment instead of
        // stacking another one in the container.
        AlbumDetailFragment albumDetailFragment = AlbumDetailFragment.newInstance(albumid, false, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.down_albuminfo, albumDetailFragment).commit();
    }
}
