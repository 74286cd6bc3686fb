/*
 * Builds the category tab: it inflates the layout and wires the title bar's right button to push a
 * search screen. While the view is being created, it reads the bundled JSON asset
 * rallarel_fenlei.json on the calling thread and hands each entry of its "category" array to a
 * CategoryAdapter on an expandable list.
 */
package com.rallarel.android.ui.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallarel.android.R;
import com.rallarel.android.ui.adapters.CategoryAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.searches.SPSearchFragment;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.slideexpandable.ActionSlideExpandableListView;
import com.rallarel.android.utils.FragmentUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPCategoryFragment extends SPBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_category, container, false);

        final SPTitleView titleView = (SPTitleView) view.findViewById(R.id.title_view);
        titleView.setRightButtonVisible(false);
        // The right button is hidden, yet its listener is still attached, so making the button
        // visible is enough for it to open SPSearchFragment through FragmentUtils.addFragment.
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
			@Override
			public void onRightBtnClick(View rightBtn) {
				SPSearchFragment fragment = new SPSearchFragment();
                FragmentUtils.addFragment(getFragmentManager(), fragment);
			}
		});

        // Any failure in opening, reading, parsing or binding is caught and only printed, so the
        // fragment still returns its view; if the failure comes before setAdapter, the list has no
        // adapter.
        try {
            InputStream stream = getResources().getAssets().open("rallarel_fenlei.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined with no separator, which JSON parsing tolerates because line breaks
            // between tokens are only whitespace.
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
            stream.close();

            JSONObject obj = new JSONObject(builder.toString());
            JSONArray categories = obj.getJSONArray("category");

            int size = categories.length();
            ArrayList<JSONObject> lst = new ArrayList<>();
            // Each array element must itself be an object; getJSONObject throws otherwise, which
            // ends in the catch below.
            for(int i = 0; i < size; i++) {
                lst.add(categories.getJSONObject(i));
            }

            ActionSlideExpandableListView listView = (ActionSlideExpandableListView) view.findViewById(R.id.list_view);
            listView.setAdapter(new CategoryAdapter(getActivity(), lst));
            listView.setIndicatorIcons(R.mipmap.arrow_down, R.mipmap.arrow_up);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
