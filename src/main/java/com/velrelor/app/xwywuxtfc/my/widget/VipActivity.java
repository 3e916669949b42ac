/*
 * Hosts the VIP screen: onCreate sets up a toolbar whose back arrow routes to onBackPressed and
 * reads an optional "order_type" extra. switchFirst then places a VipFragment built from that
 * value in the base container. Fragments report themselves through setSelectedFragment, which
 * keeps the latest one.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledInterface;

public class VipActivity extends AppCompatActivity implements BackHandledInterface {
    private static final String TAG = "VipActivity";
    private BackHandledFragment mBackHandedFragment;
    /**
     * Stays null when the launching intent has no extras or no "order_type" key, and that null is
     * passed to VipFragment unchanged.
     */
    private String orderType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        MainApplication.getInstance().addActivity(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.mine_vip);
        if (getIntent().getExtras() != null){
            orderType = getIntent().getExtras().getString("order_type");
        }
        // Must run after orderType is read, because the fragment receives the value when it is
        // constructed and a later change to the field does not reach it.
        switchFirst();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the VIP fragment for the current order type.
     */
    public void switchFirst() {
        // replace removes whatever fragment is already in fram_base, so calling this again shows
        // one fresh VipFragment instead of stacking a second. The transaction is not added to the
        // back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.fram_base, new VipFragment(orderType)).commit();
    }


    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
        // Only the most recent fragment is kept; each call overwrites the previous reference.
        this.mBackHandedFragment = backHandledFragment;
    }
}
