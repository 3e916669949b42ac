/*
 * Shows one category's books as swipeable tabs, one per tag. onCreate reads the category id and
 * name, prepares the progress dialog and the retry view, then starts LoadNetCateTagInfo. That task
 * posts the category id to Urls.CATEGORY_INFO and collects the tags of the second "Info" entry
 * into its own list, which onPostExecute puts into mCateTagList. On success, onPostExecute sets up
 * the toolbar and builds the tabs and pager; on failure it shows the retry view, and a tap on it
 * starts the load again.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.commons.ShowManager;
import com.velrelor.app.xwywuxtfc.commons.Urls;
import com.velrelor.app.xwywuxtfc.fragment.BookListFragment;
import com.velrelor.app.xwywuxtfc.json.CateTagInfo;
import com.velrelor.app.xwywuxtfc.net.HttpUtil;
import com.velrelor.app.xwywuxtfc.net.RequestThreadPool;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatelistActivity extends BaseActivity{

	private String TAG = CatelistActivity.class.getSimpleName();
	private String mCateid;
	private String mCateName;
	private Context mContext;
	private LoadNetCateTagInfo mLoadCateTagList;
	private ProgressDialog dialog;
	/**
	 * Replaced by the tags of each successful load, so tags parsed before a failure are not kept
	 * when a retry runs.
	 */
	private ArrayList<CateTagInfo> mCateTagList = new ArrayList<>();
	private ViewPager mViewPager;
	private FrameLayout mLayoutTryAgain;

	private Toolbar toolbar;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addActivity(CatelistActivity.this);

		// Without extras, mCateid and mCateName stay null and are sent or shown as null.
		if(getIntent().getExtras()!=null) {
			mCateid = getIntent().getStringExtra("cateid");
			mCateName=getIntent().getStringExtra("catename");
		}

		mContext = CatelistActivity.this;
		setContentView(R.layout.activity_catelist);

		toolbar = findViewById(R.id.toolbar);

		//设置加载进度对话框
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.load_loading));

		//数据加载失败点击重新加载
		mLayoutTryAgain = (FrameLayout) findViewById(R.id.state_container);
		// The retry view is made visible only after a failed load. A tap on it runs the whole load
		// again.
		mLayoutTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setUpEverything();
			}
		});
		setUpEverything();
	}


	private void setUpEverything() {
		loadAllLists();
	}

	/**
	 * Called only after a successful load, so the title shows the category name only once tags
	 * have arrived.
	 */
	private void setupToolbar() {
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
		actionBar.setDisplayHomeAsUpEnabled(true);
		//修改toolbar距离状态栏高度
		toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);

		toolbar.setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

		actionBar.setTitle(mCateName);
	}


	private void loadAllLists() {
		dialog.show();
		mLoadCateTagList = new LoadNetCateTagInfo();
		mLoadCateTagList.execute();
	}

	/**
	 * This no-argument overload builds the tabs and pager. It needs the layout inflated by
	 * setContentView(int) in onCreate and a filled mCateTagList.
	 */
	private void setContentView() {

		mViewPager=(ViewPager)findViewById(R.id.viewpager);
		TabLayout mTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		if(mCateTagList.size()>0){
			for(int i=0;i<mCateTagList.size();i++){
				mTabLayout.addTab(mTabLayout.newTab().setText(mCateTagList.get(i).getName()));
			}
		}else{
			mTabLayout.addTab(mTabLayout.newTab().setText(R.string.str_all));
		}

		setupViewPager(mViewPager);
		// setupWithViewPager rebuilds the tabs from the adapter's page titles, so the tabs shown
		// follow the adapter's titles rather than the ones added above.
		mTabLayout.setupWithViewPager(mViewPager);

	}

	private void setupViewPager(ViewPager viewPager) {
		MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager());
		// Uses the same condition as the tab loop, so an empty tag list gives a single "all" page
		// whose fragment gets a null tag id and name.
		if(mCateTagList.size()>0) {
			for (int i = 0; i < mCateTagList.size(); i++) {
				adapter.addFragment(BookListFragment.newInstance(mCateid,mCateTagList.get(i).getId(),mCateTagList.get(i).getName()), mCateTagList.get(i).getName());
			}
		}else{
			adapter.addFragment(BookListFragment.newInstance(mCateid,null,null), getString(R.string.str_all));
		}
		viewPager.setAdapter(adapter);
	}

	/**
	 * Keeps fragments and titles in two parallel lists with matching indexes. Every addFragment
	 * call must come before setAdapter, because getCount reads the size.
	 */
	static class MyPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragments = new ArrayList<Fragment>();
		private final List<String> mFragmentTitles = new ArrayList<String>();

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment fragment, String title) {
			mFragments.add(fragment);
			mFragmentTitles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitles.get(position);
		}
	}



	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoadCateTagList != null) mLoadCateTagList.cancel(true);
		dialog.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playlit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	class LoadNetCateTagInfo extends AsyncTask<Void, Void, Boolean> {
		ArrayList<CateTagInfo> mLoaded = new ArrayList<CateTagInfo>();

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Map<String,Object> map = new HashMap<>();
				map.put("language", "cn");
				map.put("cid", mCateid);
				JsonObject jsonObj = HttpUtil.postResposeJsonObject(Urls.CATEGORY_INFO,map,CatelistActivity.this,false);
				if(jsonObj == null){
					return false;
				}
				// Reads Info[1].Tags. If "Info" has fewer than two entries or a field is missing,
				// an exception is thrown and the load returns false.
				JsonArray tagArray = jsonObj.get("Info").getAsJsonArray().get(1).getAsJsonObject().get("Tags").getAsJsonArray();
				for (int i = 0; i < tagArray.size(); i++) {
					mLoaded.add(MainApplication.gsonInstance().fromJson(tagArray.get(i) , CateTagInfo.class));
				}
				return true;
			}  catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed on both outcomes. Success hides the retry view before the
			// toolbar and tabs are built.
			dialog.dismiss();
			if(!result){
				mLayoutTryAgain.setVisibility(View.VISIBLE);
				ShowManager.showToast(mContext, R.string.load_nodata);
			} else {
				mLayoutTryAgain.setVisibility(View.GONE);
				mCateTagList.clear();
				mCateTagList.addAll(mLoaded);
				setupToolbar();
				setContentView();
			}
		}

		/**
		 * cancel(true) allows the background thread to be interrupted, and
		 * RequestThreadPool.finish() is then called as well.
		 */
		public void cancleTask(){
			cancel(true);
			RequestThreadPool.finish();
		}
	}

}
