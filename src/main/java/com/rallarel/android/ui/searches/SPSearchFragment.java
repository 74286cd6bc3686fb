/*
 * Runs a two-tab search screen, with recipes at position 0 and questions at position 1 in a
 * ViewPager, under one shared search box. The starting tab comes from the "index" argument. Each
 * page change updates currentTab, and updateSearchBox then swaps the box's text and hint to match.
 * When the keyboard's search action fires, the box's text is written into the current tab
 * fragment's keyword and that fragment's search() runs; the fragment is found through the
 * adapter's map of live pages. The cancel button pops the back stack.
 */
package com.rallarel.android.ui.searches;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.viewpagerindicator.TabPageIndicator;
import com.rallarel.android.utils.KeyboardUtils;

public class SPSearchFragment extends SPBaseFragment implements View.OnClickListener {

    private EditText searchEdit;

    /**
     * Created only after the first updateSearchBox call, so that call sees it as null.
     */
    private SearchPagerAdapter pagerAdapter;

    /**
     * Index of the selected tab: 0 means recipes and any other value means questions. It is set
     * from the arguments, then by each page selection, and is read by the search action and by
     * updateSearchBox.
     */
    private int currentTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sp_fragment_search, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing "index" key reads as 0, which opens the recipe tab.
            currentTab = bundle.getInt("index");
        }

        v.findViewById(R.id.cancel_btn).setOnClickListener(this);

        searchEdit = (EditText) v.findViewById(R.id.edit_search);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the keyboard's search key is handled; any other action returns false so the
                // default handling still runs.
                if(actionId  == EditorInfo.IME_ACTION_SEARCH){
                    KeyboardUtils.hideKeyboard(getActivity());

                    // The current page comes from the adapter's map. Tab 0 is cast to the recipe
                    // fragment and any other index to the question fragment, the same order
                    // getItem creates them in.
                    SPBaseFragment fragment = pagerAdapter.getFragment(currentTab);
                    if (currentTab == 0) {
                        ((SPSearchRecipeFragment)fragment).keyword = searchEdit.getText().toString();
                        ((SPSearchRecipeFragment)fragment).search();
                    } else {
                        ((SPSearchQuestionFragment)fragment).keyword = searchEdit.getText().toString();
                        ((SPSearchQuestionFragment)fragment).search();
                    }
                    result = true;
                }
                return result;
            }
        });

        // This runs before the adapter exists, so it only sets the hint for the starting tab (and
        // clears the box on the question tab); the recipe keyword is not restored here.
        updateSearchBox();

        ViewPager viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabPageIndicator pageIndicator = (TabPageIndicator) v.findViewById(R.id.page_indicator);
        // currentTab is handed to the indicator together with the pager as the starting position.
        pageIndicator.setViewPager(viewPager, currentTab);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages resets the box: the recipe tab shows the keyword its fragment
                // holds, while the question tab starts empty.
                currentTab = position;
                updateSearchBox();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return v;
    }

    /**
     * For the question tab the box is cleared, so text typed there is not carried back. For the
     * recipe tab the text is read from the recipe fragment's public keyword field.
     */
    private void updateSearchBox() {
        if (currentTab == 0) {
            if (pagerAdapter != null) { // restore the recipe page's keyword in the search box
                SPBaseFragment fragment = pagerAdapter.getFragment(currentTab);
                searchEdit.setText(((SPSearchRecipeFragment)fragment).keyword);
            }
            searchEdit.setHint("搜索菜谱,食材");
        } else {
            searchEdit.setText("");
            searchEdit.setHint("搜索问题");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_btn:
                // Cancel pops the top back stack entry of the manager holding this fragment.
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Builds the two pages and keeps a position-to-fragment map of the live ones, so the outer
     * fragment can reach the current page.
     */
    private class SearchPagerAdapter extends FragmentStatePagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two pages: position 0 is recipes and 1 is questions. getPageTitle and getItem follow
            // the same order.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "菜谱,食材" : "问题";
        }

        @Override
        public Fragment getItem(int position) {
            SPBaseFragment fragment;
            if (position == 0) {
                fragment = new SPSearchRecipeFragment();
            } else {
                fragment = new SPSearchQuestionFragment();
            }
            // A newly made page is recorded here, and instantiateItem then records it again under
            // the same key, which just overwrites it.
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
            // A destroyed page leaves the map, so getFragment returns null for any page the pager
            // is not currently holding.
            fragments.remove(position);
        }

        public SPBaseFragment getFragment(int position) {
            return fragments.get(position);
        }

        /**
         * Keyed by page position; filled by getItem and instantiateItem and emptied by
         * destroyItem.
         */
        private SparseArray<SPBaseFragment> fragments = new SparseArray<>();
    }

}
