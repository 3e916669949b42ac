/*
 * Hosts the "mine" screens in frame_mine. On a fresh start it shows AccountFragment when
 * MainApplication holds a uid above 0, and NoLoginFragment otherwise. The login fragments then
 * replace each other in that same container. As BackHandledInterface it keeps the fragment that
 * last reported itself through setSelectedFragment.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.activity.BaseActivity;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledInterface;

public class MineActivity extends BaseActivity implements BackHandledInterface {

    private static final String TAG = "MineActivity";
    private ActionBar ab;
    private Toolbar toolbar;
    private BackHandledFragment mBackHandedFragment;
    /**
     * Taken from the "toLogin" intent extra; it stays 0 when the extra is absent.
     */
    private int toLogin;

    public MineActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);

        if(getIntent().getExtras() != null){
            toLogin = getIntent().getIntExtra("toLogin", 0);
        }

        // A uid above 0 means logged in; it is set by LoginPhoneFragment after a successful login.
        // After recreation the system restores the shown fragment, its input and its back stack.
        if(savedInstanceState == null && MainApplication.getInstance().mUserId > 0){
            switchAccount();
        }else if(savedInstanceState == null){
            switchNoLogin();
        }

        showQuickControl(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the container without adding to the back stack, so back leaves the activity rather
     * than restoring the earlier fragment.
     */
    public void switchAccount() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_mine, new AccountFragment()).commit();

    }

    public void switchNoLogin() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_mine, new NoLoginFragment()).commit();
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }
}
