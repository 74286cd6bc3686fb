/*
 * A plain holder with public fields and no checks; toString is what list rows display.
 */
package com.rallarel.android.model;

import com.rallarel.android.models.api.model.RecipeModel;

/**
 * A recipe as the older home and favourites screens show it. RecipeDao fills it from the
 * program's RecipeModel, which is kept for opening the recipe.
 */
public class Recipe {
    /**
     * Passed to SPRecipeDetailFragment.open when the recipe is tapped.
     */
    public RecipeModel model;
    public String title;
    /** Cover image URL for the recommendation pager. */
    public String coverImage;
    /** Cover image URL for the history row. */
    public String thumbnail;

    /** The text FavoriteAdapter's rows show. */
    @Override
    public String toString() {
        // Returns null when title was never set.
        return title;
    }
}
