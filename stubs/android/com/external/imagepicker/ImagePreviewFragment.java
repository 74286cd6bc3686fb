/*
 * Replacement for the image picker's ImagePreviewFragment, which can't be had here: shows the
 * "images" argument (ArrayList<ImageItem>, files or URLs) full-size in a pager, skipping "add"
 * tiles and items without a path. Only preview is offered: every caller passes "onlyPreview" true.
 */
package com.external.imagepicker;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.external.imagepicker.model.ImageItem;

import java.util.ArrayList;

public class ImagePreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<String> paths = new ArrayList<>();
        @SuppressWarnings("unchecked")
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) getArguments().getSerializable("images");
        for (ImageItem item : images) {
            if (item.type != 1 && !TextUtils.isEmpty(item.path)) {
                paths.add(item.path);
            }
        }

        ViewPager pager = new ViewPager(getContext());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                Glide.with(ImagePreviewFragment.this).load(paths.get(position)).fitCenter().into(image);
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        return pager;
    }
}
