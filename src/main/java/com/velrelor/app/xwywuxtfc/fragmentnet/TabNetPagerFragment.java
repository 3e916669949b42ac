/*
 * Builds the home screen's four-tab pager: each page fragment is created once in onCreateView and
 * registered with its tab title in a child-fragment adapter, and TabLayout takes its labels from
 * the adapter's titles. changeTo lets other code switch the shown page by position, and those
 * positions follow the order in which the pages are added.
 */
package com.velrelor.app.xwywuxtfc.fragmentnet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.fragment.AttachFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Home pager: recommendation, categories, rankings and speakers, one tab each.
 * The pager sets the user-visible hint of the shown page (AllSpeakerFragment loads on it).
 */
public class TabNetPagerFragment extends AttachFragment implements ChangeView {

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_net_tab, container, false);
        viewPager = view.findViewById(R.id.net_viewpager);
        TabLayout tabLayout = view.findViewById(R.id.net_tabs);

        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        Adapter adapter = new Adapter(getChildFragmentManager());
        // The adding order fixes the positions changeTo takes: 0 is recommend, 1 category, 2
        // ranking and 3 speaker.
        adapter.addFragment(new RecommendFragment(getActivity()), getString(R.string.tab_recommend));
        adapter.addFragment(new AllCateGoryFragment(), getString(R.string.tab_category));
        adapter.addFragment(new RankingFragment(), getString(R.string.tab_ranking));
        adapter.addFragment(new AllSpeakerFragment(), getString(R.string.tab_speaker));
        viewPager.setAdapter(adapter);
        // All pages stay attached, so a page is always attached before it gets the visible hint
        // (AllSpeakerFragment inflates into its own view when it gets it).
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    /**
     * viewPager is null until onCreateView has run, so a call made before then is ignored instead
     * of failing.
     */
    @Override
    public void changeTo(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
    }

    /**
     * Keeps pages and titles in two parallel lists that share an index, and getItem hands back the
     * instance built in onCreateView rather than a new one.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        Adapter(FragmentManager fm) {
            // With this behavior the adapter still calls setUserVisibleHint, setting it on the
            // page that becomes current and clearing it on the others.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        void addFragment(Fragment fragment, String title) {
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
}
