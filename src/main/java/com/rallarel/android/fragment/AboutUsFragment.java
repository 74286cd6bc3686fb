/*
 * Inflates the about screen and gives its back button the shared click listener, tagged so the
 * listener can identify it.
 */
package com.rallarel.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rallarel.android.R;

public class AboutUsFragment extends Fragment {
	private android.view.View.OnClickListener clickListener = new AboutUsClickListener(this);
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup row = (ViewGroup)inflater.inflate(R.layout.fragment_aboutus, container, false);
		Button button = (Button) row.findViewById(R.id.backBtn);
		// Integer tag 201 travels with the clicked view to the listener.
		button.setTag(Integer.valueOf(201));
		button.setOnClickListener(clickListener);
		return row;
	}
}
