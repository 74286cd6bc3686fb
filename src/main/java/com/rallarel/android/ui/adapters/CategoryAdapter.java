/*
 * Shows each category, given as a JSON object, as a row with an icon read from the app's assets, a
 * name and a three-column grid of its subcategories. Rows are reused through a ViewHolder tag.
 * Each row's grid keeps one SubCategoryAdapter for its whole life, and every bind empties that
 * adapter and refills it from the item. A missing key or asset is caught and printed, and the
 * steps after it are skipped for that bind.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class CategoryAdapter extends ArrayAdapter<JSONObject> {
    private LayoutInflater inflater;

    public CategoryAdapter(Context context, ArrayList<JSONObject> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_category_list_item,
                    parent, false);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.category_iv);
            holder.name = (TextView) convertView.findViewById(R.id.name_tv);
            holder.grid = (GridView) convertView.findViewById(R.id.grid_view);
            holder.grid.setNumColumns(3);
            // Each inflated row gets its own empty SubCategoryAdapter, which is refilled on every
            // bind.
            holder.grid.setAdapter(new SubCategoryAdapter(getContext(), new ArrayList<String>()));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final JSONObject category = getItem(position);

        try {
            // Category icons are bundled under assets/fenlei
            String icon = category.getString("icon") + ".png";
            AssetManager am = getContext().getResources().getAssets();
            InputStream ims = am.open("fenlei/" + icon);
            Bitmap bm = BitmapFactory.decodeStream(ims);
            holder.icon.setImageBitmap(bm);
            ims.close();

            holder.name.setText(category.getString("name"));
            // The cast holds because the holder's grid is only ever given a SubCategoryAdapter, at
            // inflation.
            SubCategoryAdapter adapter = (SubCategoryAdapter)holder.grid.getAdapter();
            // The adapter is cleared first so a recycled row drops the previous category's
            // subcategories.
            adapter.clear();
            // The "subcategory" value is a comma-separated string, so "a,b,c" fills three grid
            // cells. An empty string still yields one empty cell, because split returns a
            // one-element array.
            adapter.addAll(category.getString("subcategory").split(","));
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private final class ViewHolder {
        ImageView icon;
        TextView name;
        GridView grid;
    }
}
