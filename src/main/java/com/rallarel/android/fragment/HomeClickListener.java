/*
 * Sends every click on HomeFragment to one of four actions by reading the view's Integer tag,
 * which the fragment assigns when it builds its views. The listener reads the fragment's
 * recommendIds, historyItems, errorView and loadingBar fields directly, so these must be set
 * before any click.
 */
package com.rallarel.android.fragment;

import android.os.Bundle;
import android.view.View;

import com.rallarel.android.dao.RecipeDao;
import com.rallarel.android.model.Recipe;
import com.rallarel.android.ui.profile.SPMyRecipeFragment;
import com.rallarel.android.ui.recipes.SPRecipeDetailFragment;
import com.rallarel.android.utils.FragmentUtils;

/**
 * HomeFragment's clicks, told apart by the view's tag: 300 + i is recommendation page i, 100 + j
 * history item j, 201 the more button and 202 the retry button.
 */
public class HomeClickListener implements View.OnClickListener {

    private final HomeFragment fragment;

    public HomeClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Every view given this listener must carry an Integer tag.
        int tag = (Integer) v.getTag();
        // The checks run from the top, so any tag of 300 or more means a page: tag 305 reads
        // recommendIds[5].
        if (tag >= 300) {
            RecipeDao recipeDao = new RecipeDao(fragment.getActivity());
            Recipe recipe = recipeDao.getRecipe(Integer.parseInt(fragment.recommendIds[tag - 300]));
            recipeDao.close();
            SPRecipeDetailFragment.open(recipe.model, fragment.getFragmentManager());
        } else if (tag == 201) {
            // Every recipe seen, as the profile's browsed page lists them
            Bundle bundle = new Bundle();
            bundle.putInt("type", SPMyRecipeFragment.TYPE_BROWSED);
            SPMyRecipeFragment browsed = new SPMyRecipeFragment();
            browsed.setArguments(bundle);
            FragmentUtils.addFragment(fragment.getFragmentManager(), browsed);
        } else if (tag == 202) {
            fragment.errorView.setVisibility(View.GONE);
            fragment.loadingBar.setVisibility(View.VISIBLE);
            // Restarting loader 0 with the fragment as callbacks fetches the recommendations again
            // and discards any earlier result.
            fragment.getLoaderManager().restartLoader(0, null, fragment);
        } else {
            // Any other tag lands here: tag 104 opens historyItems.get(4), so history tags must
            // stay clear of 201 and 202.
            Recipe recipe = (Recipe) fragment.historyItems.get(tag - 100);
            SPRecipeDetailFragment.open(recipe.model, fragment.getFragmentManager());
        }
    }
}
