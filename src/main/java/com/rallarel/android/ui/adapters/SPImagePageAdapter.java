/*
 * Pages through a list of images in a ViewPager, where each item is either a URL string loaded
 * through ImageUtils.loadImage or an integer drawable resource id. Each page is a new full-size,
 * center-cropped ImageView that is added to the container on instantiate and removed on destroy.
 * The view itself serves as the page key. An optional listener receives the position of the tapped
 * page.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;

public class SPImagePageAdapter extends PagerAdapter {
    public interface OnPageClickListener {
        public void onPageClick(int position);
    }

    private Context context;
    private OnPageClickListener imageClickListener;
    private ArrayList<Object> items;

    public SPImagePageAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Only pages created after this call get the click handler, because the listener is checked as
     * each page is instantiated.
     */
    public void setOnPageClickListener(OnPageClickListener listener) {
        imageClickListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(context);

        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Items are either image URLs or drawable resource ids
        Object o = items.get(position);
        if (o instanceof String) {
            String url = (String)o;
            ImageUtils.loadImage(context, url, imageView);
        } else {
            // Any item that is not a String is cast to Integer, so an item of another type throws
            // ClassCastException here.
            Integer resId = (Integer)items.get(position);
            imageView.setImageBitmap(ImageUtils.loadBitmapArgb(context, resId));
        }

        container.addView(imageView);
        if (imageClickListener != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured when the page is created, so the listener gets that
                    // page's index within items.
                    imageClickListener.onPageClick(position);
                }
            });
        }

        return imageView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // Forces all pages to be recreated when the data set changes
    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }
}
