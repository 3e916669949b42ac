/*
 * Hosts the subscription screen. It registers itself with MainApplication's activity list, sets up
 * a toolbar whose back arrow goes through onBackPressed, titles it account_sub and places a new
 * SubscriptionFragment in fram_base. As in the settings host, switchFirst replaces whatever is in
 * fram_base each time onCreate runs.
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

public class SubscriptionActivity extends AppCompatActivity implements BackHandledInterface {
    private static final String TAG = "SubscriptionActivity";
    private BackHandledFragment mBackHandedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added before setContentView, so the activity is already in the application's list before
        // any layout or toolbar setup runs.
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_base);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.account_sub);
        switchFirst();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void switchFirst(){
        getSupportFragmentManager().beginTransaction().replace(R.id.fram_base,new SubscriptionFragment()).commit();
    }


    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
            this.mBackHandedFragment = backHandledFragment;
    }

}
