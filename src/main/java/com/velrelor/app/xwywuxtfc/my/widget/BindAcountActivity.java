/*
 * Hosts the account-binding screen. It sets up the toolbar with a back arrow, reads which login
 * type to bind from the launching intent, and puts a BindFragment for that type into the base
 * container on first creation.
 */
package com.velrelor.app.xwywuxtfc.my.widget;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledFragment;
import com.velrelor.app.xwywuxtfc.fragment.BackHandledInterface;

public class BindAcountActivity extends AppCompatActivity implements BackHandledInterface {
    
    private static final String TAG = "BindaAcountActivity";
	private BackHandledFragment mBackHandedFragment;
	private String mBind_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
		
		mToolbar.setPadding(0, 0, 0, 0);
		this.setSupportActionBar(mToolbar);				
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toolbar arrow goes through the activity's onBackPressed, so it acts like the
				// back key.
				onBackPressed();
			}
		});

        getSupportActionBar().setTitle(R.string.fragment_bind);
        // AccountFragment.goBindPage sends "email" or "phone" under this key. The value must be
        // read before switchFirst, which passes it to the fragment.
        mBind_type = getIntent().getStringExtra("bind_type");
		// After recreation the system restores the fragment with its arguments and input.
		if (savedInstanceState == null) switchFirst();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	/**
	 * Puts in a fresh BindFragment on the first onCreate only, not after recreation.
	 */
	public void switchFirst() {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fram_base, new BindFragment(mBind_type))
				.commit();
	}
	@Override
	public void setSelectedFragment(BackHandledFragment backHandledFragment) {
		// Stores the given fragment as the current back-handled fragment, replacing any previous
		// one.
		this.mBackHandedFragment = backHandledFragment;
	}


}
