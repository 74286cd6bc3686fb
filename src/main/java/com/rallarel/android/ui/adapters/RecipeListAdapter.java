/*
 * Binds recipe models to list rows showing the cover, author avatar and name, view count and saved
 * count. Tapping the avatar opens the author's profile. The row icons are created and sized once
 * per inflated row, and recycled rows reuse them through the cached holder.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;

/**
 * Adapter for recipe list
 */
public class RecipeListAdapter extends ArrayAdapter<RecipeModel> {

    private LayoutInflater inflater;

    public RecipeListAdapter(Context context, ArrayList<RecipeModel> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipeListViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_recipe_list_item,
                    parent, false);
            holder = new RecipeListViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover_iv);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar_iv);
            holder.name = (TextView) convertView.findViewById(R.id.recipe_name_tv);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name_tv);
            holder.viewCount = (TextView) convertView.findViewById(R.id.view_tv);
            holder.favCount = (TextView) convertView.findViewById(R.id.fav_tv);

            Drawable viewCountDrawable = getContext().getResources().getDrawable(R.mipmap.ic_eye);
            // setCompoundDrawables draws using the drawable's own bounds, so both icons are given
            // explicit 16dp squares first.
            viewCountDrawable.setBounds(0, 0, DeviceUtils.dpToPx(16.0F), DeviceUtils.dpToPx(16.0F));
            holder.viewCount.setCompoundDrawables(viewCountDrawable, null, null, null);

            Drawable favIconDrawble = getContext().getResources().getDrawable(R.mipmap.ic_fav_gray);
            favIconDrawble.setBounds(0, 0, DeviceUtils.dpToPx(16.0F), DeviceUtils.dpToPx(16.0F));
            holder.favCount.setCompoundDrawables(favIconDrawble, null, null, null);

            convertView.setTag(holder);
        } else {
            holder = (RecipeListViewHolder) convertView.getTag();
        }

        final RecipeModel recipe = getItem(position);

        holder.name.setText(recipe.shipuName);
        holder.userName.setText(recipe.userName);
        // Concatenating with "" turns the counts into text, so setText takes the string overload
        // rather than treating the number as a resource id.
        holder.viewCount.setText(recipe.browserTimes + "");
        holder.favCount.setText(recipe.saved + "");

        String imageUrl = ImageUtils.buildTinyImageUrl(recipe.userImage);
        ImageUtils.loadCircleImage(getContext(), imageUrl, holder.avatar);

        // The listener is replaced on every bind so a recycled row opens the profile of its
        // current recipe.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPProfileFragment.open(recipe.userId + "", ((FragmentActivity)getContext()).getSupportFragmentManager());
            }
        });

        // List rows load the small cover variant; the grid adapter uses the medium one.
        String coverImageUrl = ImageUtils.buildSmallImageUrl(recipe.shipuImage);
        ImageUtils.loadImage(getContext(), coverImageUrl, holder.cover);

        return convertView;
    }

    private final class RecipeListViewHolder {
        ImageView cover;
        ImageView avatar;
        TextView name;
        TextView userName;
        TextView viewCount;
        TextView favCount;
    }
}
