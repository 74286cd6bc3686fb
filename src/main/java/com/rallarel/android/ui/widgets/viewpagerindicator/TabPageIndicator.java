/*
 * Builds one TextView tab per adapter page inside a LinearLayout that is the scroll view's only
 * child, so a tab's child index equals its page position. Clicks go from a tab to the pager
 * through setCurrentItem. Page changes come back through a listener that calls markTab, which
 * restyles every tab and scrolls the selected one to the middle. setViewPager must be called after
 * the pager has its adapter, and calling it again rebuilds the tabs.
 */
package com.rallarel.android.ui.widgets.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallarel.android.R;

/**
 * A row of tabs, one per page title of a ViewPager's adapter. The tab of the current page is
 * selected, bold and in the title bar colour; tapping a tab shows its page, and swiping the pager
 * moves the mark.
 */
public class TabPageIndicator extends HorizontalScrollView {
    private final LinearLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Kept as a field so a later setViewPager can detach it from the previous pager.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            markTab(position);
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // With fillViewport and each tab's weight of 1, tabs narrower than the screen stretch to
        // share its width equally.
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set first, and shows initialPosition.
     * Listeners the caller adds to the pager are kept.
     */
    public void setViewPager(ViewPager pager, int initialPosition) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageChangeListener);

        tabLayout.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // 12dp in pixels, e.g. 24 px at density 2.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field, so the click always goes to the pager set last.
                    viewPager.setCurrentItem(position);
                }
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }

        // markTab is called directly because the pager reports no page change when it is already
        // on that page; getCurrentItem gives the page the pager actually settled on.
        pager.setCurrentItem(initialPosition);
        markTab(pager.getCurrentItem());
    }

    private void markTab(int position) {
        int selectedColor = getResources().getColor(R.color.top_bar);
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTextColor(selected ? selectedColor : Color.DKGRAY);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // Scroll target example: a tab at left 600 and 200 wide, in a view 400 wide, gives 600
            // - (400 - 200) / 2 = 500; a negative target near the start is clamped by the scroll
            // view.
            if (selected) {
                // Centres the tab when the row is wider than the screen.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }
}
