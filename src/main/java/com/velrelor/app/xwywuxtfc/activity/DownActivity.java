/*
 * Hosts the download management screen as two swipeable tabs, completed downloads (AlbumFragment)
 * and in-progress downloads (DownFragment), inside a ViewPager2. setupViewPager fills the fragment
 * list, and TabPagerAdapter serves pages straight from it. TabLayoutMediator labels each tab from
 * mTabTitle by the same index, so the order of the list and the title array must match.
 */
package com.velrelor.app.xwywuxtfc.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bilibili.magicasakura.utils.ThemeUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.AlbumFragment;
import com.velrelor.app.xwywuxtfc.fragment.DownFragment;
import com.velrelor.app.xwywuxtfc.uitl.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理
 */
public class DownActivity extends BaseActivity {

    /**
     * Page fragments in tab order; index 0 is shown under mTabTitle[0] and index 1 under
     * mTabTitle[1].
     */
    private List<Fragment> list = new ArrayList<Fragment>();

    private ViewPager2 viewPager;

    private TabLayout tabLayout;

    private String[] mTabTitle;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_down);
        toolbar = ((Toolbar) findViewById(R.id.toolbar));

        // Pads the toolbar top by the status-bar height from CommonUtils so its content sits below
        // the status bar.
        toolbar.setPadding(0, CommonUtils.getStatusHeight(this), 0, 0);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.down_manage);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTabTitle = new String[] {
                getString(R.string.down_complete),
                getString(R.string.down_ing) };
        viewPager = (ViewPager2) findViewById(R.id.viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabTextColors(getResources().getColor(R.color.text_color),
                ThemeUtils.getThemeColorStateList(this, R.color.theme_color_primary).getDefaultColor());
        // The tab indicator takes the theme's primary color, resolved through ThemeUtils.
        tabLayout.setSelectedTabIndicatorColor(ThemeUtils.getThemeColorStateList(this,
                R.color.theme_color_primary).getDefaultColor());
        if (viewPager != null) {
            // A limit of 2 covers both pages, so neither tab's fragment is torn down when the
            // other one is showing.
            viewPager.setOffscreenPageLimit(2);
            setupViewPager(viewPager);
        }
    }

    private void setupViewPager(ViewPager2 viewPager) {
        list.add(new AlbumFragment());
        list.add(new DownFragment());

        final TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this);
        viewPager.setAdapter(tabPagerAdapter);
        // The mediator must be attached after the adapter is set, since attach reads the pager's
        // adapter; it calls onConfigureTab once per page to set the title.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                 tab.setText(mTabTitle[position]);

                if (viewPager != null){
                    viewPager.setCurrentItem(position);
                }
            }
        }).attach();
        // Opens on the first tab, the completed-downloads page.
        viewPager.setCurrentItem(0);

    }

    class TabPagerAdapter extends FragmentStateAdapter {
        public TabPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            // Returns the prebuilt instance from the list instead of creating a new fragment, so
            // positions must stay within the list's two entries.
            return list.get(position);
        }
        // 指定数量
        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
