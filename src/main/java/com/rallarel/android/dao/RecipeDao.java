/*
 * Builds the Recipe objects that the favourites, history and home screens show, converting each
 * RecipeModel through toRecipe. Seen recipes and their favourite flag come from the SPDbManager
 * singleton, which SPApplication initialises. Recommendations are kept in SharedPreferences in two
 * forms: a comma-separated id string and a Gson JSON copy of the list. saveRecommendations writes
 * both together and getRecipe reads the copy back. An instance holds nothing that needs releasing,
 * so callers make one per use.
 */
package com.rallarel.android.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.rallarel.android.model.Recipe;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.models.db.SPRecipeEntity;
import com.rallarel.android.utils.FileCacheUtils;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The older screens' view of the program's recipes: the recipes seen are those SPDbManager keeps,
 * and the recommended ones are those RecommendLoader stored in the "rallarel" preferences.
 */
public class RecipeDao {

    /**
     * Every instance opened on the same file name sees the same stored values, so one instance can
     * read what another wrote.
     */
    private final SharedPreferences preferences;

    public RecipeDao(Context context) {
        preferences = context.getSharedPreferences("rallarel", Context.MODE_PRIVATE);
    }

    /**
     * Recipes seen that carry the favourite flag (SPRecipeEntity.flag, the IS_FAV column).
     */
    public List<Recipe> getFavorites() {
        List<Recipe> favorites = new ArrayList<>();
        // Each seen recipe is looked up again by id to read its flag; a recipe that has no entity
        // is left out.
        for (RecipeModel model : SPDbManager.getInstance().getRecipeModels()) {
            SPRecipeEntity entity = SPDbManager.getInstance().findRecipe(model.id);
            // Boolean.TRUE.equals treats a null flag as not favourite, where unboxing would fail.
            if (entity != null && Boolean.TRUE.equals(entity.getFlag())) {
                favorites.add(toRecipe(model));
            }
        }
        return favorites;
    }

    /**
     * Drops the favourite flag of a recipe seen.
     */
    public void removeFavorite(long recipeId) {
        SPRecipeEntity entity = SPDbManager.getInstance().findRecipe(recipeId);
        if (entity != null) {
            entity.setFlag(false);
            // setFlag changes only this object; updateRecipe is what stores the change.
            SPDbManager.getInstance().updateRecipe(entity);
        }
    }

    /**
     * Recipes seen, in SPDbManager's order.
     */
    public List<Recipe> getHistory() {
        List<Recipe> history = new ArrayList<>();
        for (RecipeModel model : SPDbManager.getInstance().getRecipeModels()) {
            history.add(toRecipe(model));
        }
        return history;
    }

    /**
     * Stores the recommended recipes: their ids, comma-separated, under "recommedIds" (the key
     * HomeFragment reads) and the recipes themselves for getRecipe.
     */
    public void saveRecommendations(List<RecipeModel> recipes) {
        StringBuilder ids = new StringBuilder();
        for (RecipeModel recipe : recipes) {
            // The separator goes before every id but the first: ids 12, 7 and 30 give "12,7,30",
            // and an empty list gives an empty string.
            ids.append(ids.length() > 0 ? "," : "").append(recipe.id);
        }
        // Both keys go in one edit, so readers see the ids and the JSON copy change together;
        // apply writes to disk in the background.
        preferences.edit()
                .putString("recommedIds", ids.toString())
                .putString("recommendRecipes", new Gson().toJson(recipes))
                .apply();
    }

    /**
     * A recommended recipe by id, or null when the last stored recommendations do not hold it.
     */
    public Recipe getRecipe(int id) {
        // The JSON is parsed on every call; with nothing stored, the default "[]" gives an empty
        // array, so the result is null.
        RecipeModel[] recipes = new Gson().fromJson(preferences.getString("recommendRecipes", "[]"), RecipeModel[].class);
        for (RecipeModel recipe : recipes) {
            if (recipe.id == id) {
                return toRecipe(recipe);
            }
        }
        return null;
    }

    /**
     * Nothing to release: SPDbManager keeps the database open for the whole process.
     */
    public void close() {
    }

    /**
     * Where ImageLoadTask keeps the file downloaded from url.
     */
    public static String getImageCachePath(String url) {
        return FileCacheUtils.getCachedFilePath(url);
    }

    /**
     * Centre-crops a cover to the 4:3 of the recommendation pager. Null stays null.
     */
    public static Bitmap transformBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The height is three quarters of the width, by integer division: a width of 800 gives
        // 600, and 801 gives 2403 / 4 = 600.
        return ImageUtils.scaleCropBitmap(bitmap, bitmap.getWidth(), bitmap.getWidth() * 3 / 4);
    }

    /**
     * The title and both image URLs are derived from the model's shipuName and shipuImage; the
     * model itself is kept so a screen can open the recipe's detail.
     */
    private static Recipe toRecipe(RecipeModel model) {
        Recipe recipe = new Recipe();
        recipe.model = model;
        recipe.title = model.shipuName;
        recipe.coverImage = ImageUtils.buildLargeImageUrl(model.shipuImage);
        recipe.thumbnail = ImageUtils.buildThumbnailUrl(model.shipuImage);
        return recipe;
    }
}
