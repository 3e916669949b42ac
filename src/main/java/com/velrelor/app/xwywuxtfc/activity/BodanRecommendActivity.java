/*
 * Hosts the recommended BoDan list. It shares the base layout with the full-list screen, but
 * offsets its toolbar by the status bar height and shows a search button. onCreate builds the
 * toolbar and then loads a RecommendBodanFragment into the container. Choosing search opens
 * NetSearchWordsActivity.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragmentnet.RecommendBodanFragment;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

public class BodanRecommendActivity extends BaseActivity {

    Toolbar toolbar;
    private String TAG = "BodanRecommendActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_base);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Unlike BodanActivity, it pads the toolbar by the status bar height, so the title clears
        // the status bar.
        toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.activity_bodan_recommend);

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
        // Replaces the container contents with a new RecommendBodanFragment each time it is
        // called.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fram_base,// your content fragment id
                        new RecommendBodanFragment())// your content fragment
                .commit();

    }
    /**
     * 菜单栏操作 搜索
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bar_search, menu); //设置Toolbar上的按钮
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and true is returned for every item. Back navigation
        // is handled by the toolbar listener, not by this method.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.ab_search) {
            Intent intent = new Intent(this, NetSearchWordsActivity.class);
            // Opens the search screen without the default transition animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            MainApplication.getInstance().addActivity(this);
        }
        return true;
    }


}
