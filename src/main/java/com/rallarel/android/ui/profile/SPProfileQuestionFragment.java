/*
 * Hosts the user's question and answer lists as two swipeable tabs under a tab indicator.
 * onCreateView reads the user id and passes it to each page through its arguments. The pager
 * adapter records every page that is currently live, so getPageFragment can return one of them. A
 * page change listener remembers the chosen tab, and the indicator starts on that tab when the
 * view is built again.
 */
package com.rallarel.android.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallarel.android.R;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.viewpagerindicator.TabPageIndicator;

/**
 * 我的问题tab
 */

public class SPProfileQuestionFragment extends SPBaseFragment {

    /**
     * Kept on the fragment, not the view, so it survives a rebuilt view and brings back the last
     * chosen tab.
     */
    private int selectedTab;
    private QuestionPagerAdapter pagerAdapter;

    private String userId;

    public Fragment getPageFragment(int pos) {
        // Returns null before the first onCreateView, and also for a page that the pager has not
        // created or has destroyed.
        return pagerAdapter == null ? null : pagerAdapter.getFragment(pos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_profile_recipe, container, false);
        if (getArguments() != null) {
            userId = getArguments().getString("uid");
        } else {
            // An empty id is passed to the pages when no arguments were given.
            userId = "";
        }
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // The child fragment manager keeps the pages tied to this fragment's lifecycle.
        pagerAdapter = new QuestionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.page_indicator);
        indicator.setViewPager(viewPager, selectedTab);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }


    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        private SparseArray<SPBaseFragment> fragments;

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<>();
        }

        @Override
        public int getCount() {
            // Two pages. getPageTitle and getItem send position 0 to questions and every other
            // position to answers.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "问题";
                default:
                    return "回答";
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own bundle holding the user id, which the list fragments read in
            // onCreate.
            Bundle bundle = new Bundle();
            bundle.putString("uid", userId);
            SPBaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = new SPMyQuestionFragment();
                    break;
                default:
                    fragment = new SPMyAnswerFragment();
                    break;
            }
            fragment.setArguments(bundle);
            // Also recorded in instantiateItem, which calls getItem for new pages; storing it here
            // keeps both paths in step.
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored from saved state skip getItem, so each live page is kept here too.
            SPBaseFragment fragment = (SPBaseFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry keeps the map limited to pages the pager still holds, so
            // getFragment returns null for destroyed ones.
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        public SPBaseFragment getFragment(int position) {
            return fragments.get(position);
        }
    }
}
