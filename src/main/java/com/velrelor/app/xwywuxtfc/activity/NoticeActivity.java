/*
 * Shows a notice centre with two swipeable tabs, official and personal, each backed by its own
 * fragment. onCreate sets up the toolbar, then builds the ViewPager2 and TabLayout. The fragments
 * are created once and held in a list that the pager adapter indexes directly. TabLayoutMediator
 * keeps the tabs and pages in step, using titles from mTabTitle by position.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragmentnet.NoticeOfficialFragment;
import com.velrelor.app.xwywuxtfc.fragmentnet.NoticePersonalFragment;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ActionBar ab;
    private ViewPager2 mViewPager;
    private TabLayout tabLayout;
    private String mTabTitle[];
    /**
     * Order here must match mTabTitle: index 0 is official and index 1 is personal.
     */
    private List<Fragment> list=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_notice);
        setUpEverything();
    }


    /**
     * The toolbar is set up before the pages so that the support action bar exists when its title
     * is set.
     */
    private void setUpEverything() {
        setupToolbar();
        setContentView();
    }

    private void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPadding(0,0,0,0);
        setSupportActionBar(toolbar);

        ab = this.getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.actionbar_back);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.notice_center));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setContentView() {
        mTabTitle = new String[]{getString(R.string.notice_official), getString(R.string.notice_personal)};
        mViewPager = (ViewPager2) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.notice_official)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.notice_personal)));
        if (mViewPager != null) {
            // A limit of 2 keeps both pages alive off-screen, so switching tabs does not recreate
            // either fragment.
            mViewPager.setOffscreenPageLimit(2);
            setupViewPager(mViewPager);
        }
    }

    private void setupViewPager(final ViewPager2 mViewPager) {
        // Each fragment is created once and kept, so createFragment always returns these same
        // instances.
        NoticeOfficialFragment noticeOfficialFragment=new NoticeOfficialFragment(this);
        NoticePersonalFragment noticePersonalFragment=new NoticePersonalFragment(this);
        list.add(noticeOfficialFragment);
        list.add(noticePersonalFragment);
        mViewPager.setAdapter(new TabPagerAdapter(NoticeActivity.this));
        // attach() rebuilds the tab strip from the adapter, calling onConfigureTab once for each
        // page in order.
        new TabLayoutMediator(tabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(mTabTitle[position]);
                if (mViewPager != null) {
                    // Because this runs for each tab during attach, the pager ends on the last
                    // configured page, position 1.
                    mViewPager.setCurrentItem(position);
                }
            }
        }).attach();
        // Setting the current item after attach returns the pager to the official tab, overriding
        // the position 1 left by the mediator setup.
        mViewPager.setCurrentItem(0);
    }
    class TabPagerAdapter extends FragmentStateAdapter {

        public TabPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the stored instance for the position rather than a new fragment;
            // getItemCount follows the list size, which is 2.
            return list.get(position);
        }
        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
