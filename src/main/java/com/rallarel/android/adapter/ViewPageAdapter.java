/*
 * Pages a fixed list of prebuilt views. Each view is added to the ViewPager when instantiated,
 * removed when destroyed, and serves as its own key object.
 */
package com.rallarel.android.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class ViewPageAdapter extends PagerAdapter {
	/**
	 * Public and not copied, so changes by callers alter getCount without notifying the pager.
	 */
	public ArrayList pages;

	public ViewPageAdapter(ArrayList pages) {
		this.pages = pages;
	}
	@Override
	public void startUpdate(View view) {
	}

	/**
	 * Returning the view itself is what lets isViewFromObject match by identity.
	 */
	@Override
	public Object instantiateItem(View view, int position) {
		((ViewPager)view).addView((View)pages.get(position));
		return pages.get(position);
	}

	/**
	 * Removes by position, ignoring the object passed in; both refer to the same view.
	 */
	@Override
	public void destroyItem(View view, int position, Object object) {
		((ViewPager) view).removeView((View) pages.get(position));
	}

	@Override
	public void finishUpdate(View view) {
	}

	@Override
	public int getCount() {
			return pages.size();
	}
	

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == o;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
