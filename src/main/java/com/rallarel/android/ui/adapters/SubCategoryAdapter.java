/*
 * Shows each sub-category name as a button in a grid. Tapping a button pushes a new
 * SPCategoryRecipeListFragment for that name through FragmentUtils.addFragment. A cell is inflated
 * only when the grid hands over no old one, and its button is cached in a holder stored in the
 * cell's tag.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.rallarel.android.R;
import com.rallarel.android.ui.recipes.SPCategoryRecipeListFragment;
import com.rallarel.android.utils.FragmentUtils;

import java.util.ArrayList;

/**
 * Adapter for sub-category grid
 */
public class SubCategoryAdapter extends ArrayAdapter<String> {

    /**
     * Built once from the constructor's context and reused for every cell.
     */
    private LayoutInflater inflater;

    /**
     * Resource id 0 is passed because getView inflates its own layout. The context must be a
     * FragmentActivity, which the click handler casts to.
     */
    public SubCategoryAdapter(Context context, ArrayList<String> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder = null;
        // Only a fresh cell is inflated and searched; a recycled one already carries its holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_sub_category_grid_item,
                    parent, false);
            holder = new CategoryViewHolder();
            holder.categoryButton = (Button) convertView.findViewById(R.id.category_btn);

            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        // The click listener captures this final local, which ties the tap to this position's
        // name.
        final String category = getItem(position);

        // Set on every bind, so a recycled button never shows an earlier category's name.
        holder.categoryButton.setText(category);
        // The listener is replaced on every bind so a recycled button opens the category it now
        // displays.
        holder.categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new fragment. The category name is passed under the "category"
                // argument key.
                SPCategoryRecipeListFragment categoryFragment = new SPCategoryRecipeListFragment();
                Bundle bundle = new Bundle();
                bundle.putString("category", category);
                categoryFragment.setArguments(bundle);

                FragmentUtils.addFragment(((FragmentActivity)getContext()).getSupportFragmentManager(), categoryFragment);
            }
        });
        return convertView;
    }

    private final class CategoryViewHolder {
        /**
         * The only child view the cell needs.
         */
        Button categoryButton;
    }
}
