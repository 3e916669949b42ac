/*
 * Hosts the settings screen. It lays out the shared base layout with a toolbar whose back arrow
 * goes through onBackPressed, gives it the str_set title and puts a new SetFragment into
 * fram_base. switchFirst uses replace, so whatever fragment already sits in fram_base is swapped
 * out each time onCreate runs, including when the activity is re-created.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledInterface;

public class SetActivity extends AppCompatActivity implements BackHandledInterface {
    private static final String TAG = "SetActivity";

    /**
     * Set by fragments through setSelectedFragment.
     */
    private BackHandledFragment mBackHandedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow goes through the same onBackPressed path as the system back
                // key.
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.str_set);
        switchFirst();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void switchFirst(){
        getSupportFragmentManager().beginTransaction().replace(R.id.fram_base,new SetFragment()).commit();
    }


    /**
     * Fragment手动切换判断返回事件
     */
    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
        this.mBackHandedFragment = backHandledFragment;
    }

}
