/*
 * Shows Recipe objects with ArrayAdapter's own row binding and adds nothing to it; the caller
 * supplies the row layout and the list.
 */
package com.rallarel.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.rallarel.android.model.Recipe;

import java.util.List;

/**
 * Favourite recipes, one row each. The row layout's root must be a TextView: ArrayAdapter sets it
 * to the recipe's title (Recipe.toString).
 */
public class FavoriteAdapter extends ArrayAdapter<Recipe> {

    public FavoriteAdapter(Context context, int resource, List<Recipe> recipes) {
        super(context, resource, recipes);
    }
}
