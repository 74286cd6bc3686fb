/*
 * Click listener for AboutUsFragment that acts only on the view tagged 201.
 */
package com.rallarel.android.fragment;

import android.view.View;

/**
 * AboutUsFragment's back button (tag 201): leaves the screen as the Back key does.
 */
public class AboutUsClickListener implements View.OnClickListener {

    private final AboutUsFragment fragment;

    public AboutUsClickListener(AboutUsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Comparing with equals makes a null or non-Integer tag do nothing instead of throwing.
        if (Integer.valueOf(201).equals(v.getTag())) {
            fragment.getActivity().onBackPressed();
        }
    }
}
