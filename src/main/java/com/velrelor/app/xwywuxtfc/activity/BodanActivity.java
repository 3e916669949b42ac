/*
 * Hosts the full BoDan list. It sets up a toolbar with a back arrow and the list title, then
 * places an AllBodanFragment into the base container. Unlike the other activities, it gives the
 * toolbar no status bar padding.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragmentnet.AllBodanFragment;

public class BodanActivity extends BaseActivity {

    Toolbar toolbar;
    private String TAG = "BodanActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_base);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0,0,0,0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.activity_bodan);

        // The back arrow acts like the system back key instead of relying on the options-menu home
        // item.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        switchFirst();
    }

    /**
     * 默认启动页
     */
    public void switchFirst() {
        // Uses replace, so a fresh AllBodanFragment takes the place of whatever the container
        // already holds.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fram_base,// your content fragment id
                        new AllBodanFragment())// your content fragment
                .commit();

    }

}
