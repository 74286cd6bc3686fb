/*
 * Keeps a row of indicator dots in step with a ViewPager: each page selection gives the dot at
 * that position the highlighted background and resets every other dot.
 */
package com.rallarel.android.adapter;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.rallarel.android.R;

import java.util.ArrayList;

public class RecommendPageChangeListener implements ViewPager.OnPageChangeListener {
	/**
	 * ImageViews in page order; position must be below its size or get throws.
	 */
	private ArrayList dots;

	public RecommendPageChangeListener(ArrayList dots) {
		this.dots = dots;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Sets the highlight on each pass, which is redundant but harmless because position is
		// never reset.
		for (int j = 0; j < dots.size(); j++) {
			((ImageView) dots.get(position)).setBackgroundResource(R.drawable.dot_hl);
			if (position != j) {
				((ImageView) dots.get(j)).setBackgroundResource(R.drawable.dot_normal);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
