/*
 * Hosts the password-change screen. onCreate sets up the toolbar with the change-password title
 * and an up arrow that calls onBackPressed. switchFirst then places a new ChangePswFragment in
 * fram_base.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledInterface;

    public class ChangePswActivity extends AppCompatActivity implements BackHandledInterface {

        private static final String TAG = ChangePswActivity.class.getSimpleName();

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
                    onBackPressed();
                }
            });
            getSupportActionBar().setTitle(R.string.fragment_changepsw);
            switchFirst();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

        public void switchFirst() {
            // Uses replace with a fresh fragment, so each call swaps out whatever is in fram_base
            // instead of adding a second fragment on top.
            getSupportFragmentManager().beginTransaction().replace(R.id.fram_base, new ChangePswFragment()).commit();
        }

        @Override
        public void setSelectedFragment(BackHandledFragment selectedFragment) {
            // Keeps the fragment passed in through BackHandledInterface.
            this.mBackHandedFragment = selectedFragment;
        }


    }
