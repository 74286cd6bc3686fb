/*
 * Hosts three recipe pages for a user as tabs: own recipes, recipes browsed on this device, and
 * drafts. Each page is an SPMyRecipeFragment, told which of these it is through the "type"
 * argument. onCreateView reads the user id and builds the pager and indicator. The pager adapter
 * tracks the live pages so that getPageFragment can give a caller one of them. The tab chosen last
 * is kept in selectedTab and restored when the view is rebuilt.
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
 * 我的菜谱tab
 */

public class SPProfileRecipeFragment extends SPBaseFragment {

    /**
     * Updated by the page change listener and passed to the indicator, so a rebuilt view opens on
     * the tab chosen last.
     */
    private int selectedTab;
    private RecipePagerAdapter pagerAdapter;

    private String userId;

    public Fragment getPageFragment(int pos) {
        // Returns null until the view has been built, and for any page that is not currently live.
        return pagerAdapter == null ? null : pagerAdapter.getFragment(pos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_profile_recipe, container, false);
        if (getArguments() != null) {
            userId = getArguments().getString("uid");
        } else {
            // An empty id is used when no arguments were given.
            userId = "";
        }
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        pagerAdapter = new RecipePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.page_indicator);
        // The indicator takes its tabs from the adapter's page titles and starts on selectedTab.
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


    private class RecipePagerAdapter extends FragmentStatePagerAdapter {

        private SparseArray<SPBaseFragment> fragments;

        public RecipePagerAdapter(FragmentManager fm) {
            super(fm);
            fragments = new SparseArray<>();
        }

        @Override
        public int getCount() {
            // Three pages, matched position by position with getPageTitle and getItem: 0 is own
            // recipes, 1 is browsed, and 2 (the default case) is drafts.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "我的菜谱";
                case 1:
                    return "浏览过的菜谱";
                default:
                    return "草稿箱";
            }
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // The same user id goes to every page; only the "type" value differs between them.
            bundle.putString("uid", userId);
            SPBaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = new SPMyRecipeFragment();
                    // Each case pairs a new SPMyRecipeFragment with its type, which decides that
                    // page's data source and tap action.
                    bundle.putInt("type", SPMyRecipeFragment.TYPE_MINE);
                    break;
                case 1:
                    fragment = new SPMyRecipeFragment();
                    bundle.putInt("type", SPMyRecipeFragment.TYPE_BROWSED);
                    break;
                default:
                    fragment = new SPMyRecipeFragment();
                    bundle.putInt("type", SPMyRecipeFragment.TYPE_DRAFT);
                    break;
            }
            fragment.setArguments(bundle);
            // Stored here and again in instantiateItem, so that fresh pages and restored pages
            // both appear in the map.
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
            super.destroyItem(container, position, object);
            // Dropping the page keeps getFragment from handing back a fragment the pager no longer
            // holds.
            fragments.remove(position);
        }

        public SPBaseFragment getFragment(int position) {
            // Returns null for a position that has no live page.
            return fragments.get(position);
        }
    }
}
