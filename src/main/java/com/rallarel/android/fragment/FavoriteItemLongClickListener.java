/*
 * Clears the favourite flag of a long-pressed recipe in the database, then asks FavoriteFragment
 * to rebuild its list.
 */
package com.rallarel.android.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.rallarel.android.dao.RecipeDao;
import com.rallarel.android.model.Recipe;

/**
 * Takes the long-pressed recipe out of the favourites and reloads the list.
 */
public class FavoriteItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private final FavoriteFragment fragment;

    public FavoriteItemLongClickListener(FavoriteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Recipe recipe = (Recipe) parent.getItemAtPosition(position);
        RecipeDao recipeDao = new RecipeDao(fragment.getActivity());
        // Only the flag is cleared, so the recipe still appears in the history.
        recipeDao.removeFavorite(recipe.model.id);
        recipeDao.close();
        fragment.reloadFavorites();
        // Returning true consumes the long press, so the item click that opens the recipe does not
        // fire as well.
        return true;
    }
}
