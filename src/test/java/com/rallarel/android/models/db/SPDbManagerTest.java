/*
 * Exercises the SPDbManager singleton against its two stores, typed search history and browsed
 * recipes. Searches are saved with a short pause between them so their times differ, then read
 * back per type as keyword lists. Recipes are built by detail(), saved, looked up by id and turned
 * back into a RecipeDetailModel to check that step images and related recipes survive the round
 * trip. clearAll is checked to empty both stores.
 */
package com.rallarel.android.models.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallarel.android.models.api.model.RecipeDetailModel;
import com.rallarel.android.models.api.model.RecipeModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SPDbManager as the screens use it; SPApplication.onCreate has opened the database. */
@RunWith(RobolectricTestRunner.class)
public class SPDbManagerTest {

    private final SPDbManager db = SPDbManager.getInstance();

    @Test
    public void searchHistoryIsNewestFirstMovesRepeatsToTopAndClearsByType() throws Exception {
        save(0, "鸡蛋");
        save(0, "牛肉");
        save(1, "怎么发面");
        // The type 1 entry stays out of the type 0 list, and the later save comes first.
        assertEquals(Arrays.asList("牛肉", "鸡蛋"), keywords(0));

        // Saving an existing keyword again leaves two entries rather than three, with the repeat
        // moved to the top.
        save(0, "鸡蛋");
        assertEquals(Arrays.asList("鸡蛋", "牛肉"), keywords(0));

        db.deleteSearchByType(0);
        assertTrue(keywords(0).isEmpty());
        assertEquals(Arrays.asList("怎么发面"), keywords(1));
    }

    @Test
    public void browsedRecipeIsSavedAndReadBackWithStepImagesAndRelatedRecipes() {
        db.saveRecipe(detail(42, "红烧肉", "a.jpg", "b.jpg"));
        // Id 7 belongs only to the related recipe inside detail 42, so related recipes are not
        // stored as rows of their own.
        assertNull(db.findRecipe(7));

        SPRecipeEntity entity = db.findRecipe(42);
        assertNotNull(entity);
        RecipeDetailModel model = SPDbManager.toDetailModel(entity);
        assertEquals(42, model.shipu.id);
        assertEquals("红烧肉", model.shipu.shipuName);
        // ImageCount is 2 because detail() sets it to the number of step images passed in.
        assertEquals(2, model.shipu.ImageCount);
        assertEquals("a.jpg", model.shipu.stepImage0);
        assertEquals("b.jpg", model.shipu.stepImage1);
        assertEquals(1, model.leisi.size());
        RecipeModel related = model.leisi.get(0);
        assertEquals(7, related.id);
        assertEquals("番茄炒蛋", related.shipuName);
        assertEquals("t.jpg", related.shipuImage);
        assertEquals(3, related.browserTimes);
        assertEquals(4, related.saved);

        // reopening updates the row instead of adding one
        db.updateRecipe(entity);
        List<RecipeModel> browsed = db.getRecipeModels();
        assertEquals(1, browsed.size());
        assertEquals(42, browsed.get(0).id);
        assertEquals("红烧肉", browsed.get(0).shipuName);
        // The browsed list carries the cover image that detail() sets, not a step image.
        assertEquals("cover.jpg", browsed.get(0).shipuImage);
    }

    @Test
    public void recipeWithThirteenStepImagesIsSavedWhole() {
        RecipeDetailModel model = detail(43, "十三步", "s0");
        // detail() fills only stepImage0 and stepImage1, so the count of 13 and the last slot at
        // index 12 are set here by hand.
        model.shipu.ImageCount = 13;
        model.shipu.stepImage12 = "s12.jpg";
        db.saveRecipe(model);

        RecipeDetailModel back = SPDbManager.toDetailModel(db.findRecipe(43));
        assertEquals(13, back.shipu.ImageCount);
        assertEquals("s12.jpg", back.shipu.stepImage12);
    }

    @Test
    public void clearAllRemovesHistoryAndBrowsedRecipes() throws Exception {
        save(0, "鸡蛋");
        save(1, "怎么发面");
        db.saveRecipe(detail(42, "红烧肉", "a.jpg"));

        db.clearAll();

        assertTrue(keywords(0).isEmpty());
        assertTrue(keywords(1).isEmpty());
        assertTrue(db.getRecipeModels().isEmpty());
        assertNull(db.findRecipe(42));
    }

    /** Search times are in milliseconds: the pause keeps two saves apart. */
    private void save(int type, String keyword) throws InterruptedException {
        db.saveSearch(type, keyword);
        // The pause keeps newest-first testable: two saves in the same millisecond would have
        // equal times and no defined order.
        Thread.sleep(5);
    }

    private List<String> keywords(int type) {
        List<String> keywords = new ArrayList<>();
        // querySearchByType returns entities; only their keywords are compared.
        for (SPSearchEntity entity : db.querySearchByType(type)) {
            keywords.add(entity.getKeyword());
        }
        return keywords;
    }

    /** A recipe as getRecipeDetail returns it, with one related recipe. */
    private static RecipeDetailModel detail(long id, String name, String... stepImages) {
        RecipeDetailModel model = new RecipeDetailModel();
        model.shipu = new RecipeModel();
        model.shipu.id = id;
        model.shipu.shipuName = name;
        model.shipu.shipuImage = "cover.jpg";
        model.shipu.ImageCount = stepImages.length;
        // At least one step image must be passed, or stepImages[0] throws
        // ArrayIndexOutOfBoundsException.
        model.shipu.stepImage0 = stepImages[0];
        if (stepImages.length > 1) {
            model.shipu.stepImage1 = stepImages[1];
        }
        // The related recipe always has id 7, which the tests rely on when they show that
        // findRecipe(7) finds nothing.
        RecipeModel related = new RecipeModel();
        related.id = 7;
        related.shipuName = "番茄炒蛋";
        related.shipuImage = "t.jpg";
        related.browserTimes = 3;
        related.saved = 4;
        model.leisi.add(related);
        return model;
    }
}
