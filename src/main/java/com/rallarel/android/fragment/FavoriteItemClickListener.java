/*
 * Opens the detail screen for a tapped favourites row, using the fragment's FragmentManager.
 */
package com.rallarel.android.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.rallarel.android.model.Recipe;
import com.rallarel.android.ui.recipes.SPRecipeDetailFragment;

/**
 * Opens the tapped favourite.
 */
public class FavoriteItemClickListener implements AdapterView.OnItemClickListener {

    private final FavoriteFragment fragment;

    public FavoriteItemClickListener(FavoriteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be Recipe objects, or this cast fails.
        Recipe recipe = (Recipe) parent.getItemAtPosition(position);
        // The detail screen takes the underlying RecipeModel, not the Recipe wrapper.
        SPRecipeDetailFragment.open(recipe.model, fragment.getFragmentManager());
    }
}
