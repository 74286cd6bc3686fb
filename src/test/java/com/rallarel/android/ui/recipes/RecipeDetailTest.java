/*
 * Robolectric tests of the recipe detail screen, each reached through openHongShaoRou, which
 * starts the main activity only if a test has not already, waits for the home hot row, asserts its
 * first item is 红烧肉 and taps it. The main field is shared between that helper and the tests: a
 * test that logs in first starts main itself, and the helper then reuses that activity. The checks
 * cover what the detail renders, that an opened recipe is kept in the local SPDbManager store,
 * rating, favouriting and the profile's favourites page, the storage permission before sharing,
 * the search button and navigation to the cook and to related recipes.
 */
package com.rallarel.android.ui.recipes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.profile.SPMyRecipeFragment;
import com.rallarel.android.ui.searches.SPSearchFragment;
import com.rallarel.android.ui.widgets.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.rallarel.android.ui.recipes.RecipeScreens.back;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recipe detail (jobs #25–#30), opened on the seed's 红烧肉 from the home tab's hot row. */
@RunWith(RobolectricTestRunner.class)
public class RecipeDetailTest extends TestSupport {

    private SPMainActivity main;

    @Test
    public void recipeShowsStepPicturesMaterialsStepsTipAndRelatedRecipesAndIsKeptAsBrowsed() {
        View detail = openHongShaoRou().getView();

        // The seed recipe has exactly three step pictures, one pager page each.
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("小厨娘", text(detail, R.id.user_name_tv));
        // The counts line is digits, "浏览", one or more spaces, digits, "收藏"; "12浏览  3收藏" matches.
        assertTrue(text(detail, R.id.count_tv).matches("\\d+浏览 +\\d+收藏"));
        assertEquals("肥而不腻的家常红烧肉。", text(detail, R.id.desc_tv));
        assertEquals("五花肉 500克，冰糖 30克，生抽，老抽，葱，姜，八角", text(detail, R.id.cailiao_tv));
        assertTrue(text(detail, R.id.step_tv).contains("小火炒冰糖至焦糖色"));
        assertEquals("炒糖色时火要小。", text(detail, R.id.tip_tv));
        ListView related = (ListView) detail.findViewById(R.id.list_view);
        // The related list must be visible and hold between one and six recipes.
        assertTrue(related.isShown() && related.getCount() > 0 && related.getCount() <= 6);
        // The first related item's name must also be drawn, so the list is rendered, not only
        // filled.
        assertTrue(TestSupport.texts(related).contains(((RecipeModel) related.getItemAtPosition(0)).shipuName));

        // Opening the recipe stores it locally; it is looked up by the hot row item's id.
        assertNotNull(SPDbManager.getInstance().findRecipe(hongShaoRouId()));
    }

    @Test
    public void aBrowsedRecipeOpensAgainFromThePhoneWithoutAskingTheServer() {
        // The counts from the first opening are kept to compare with the second.
        String counts = text(openHongShaoRou().getView(), R.id.count_tv);
        back(main);

        hotRow().getChildAt(0).performClick();
        // Shown at once, with the counts kept (the server would have counted one more view)
        View detail = top(main, SPRecipeDetailFragment.class).getView();
        // top() is used instead of shownRecipe, so there is no waiting: the name must already be
        // set when the fragment is pushed.
        assertEquals("红烧肉", text(detail, R.id.name_tv));
        assertEquals(counts, text(detail, R.id.count_tv));
    }

    @Test
    public void ratingSendsTheScore() {
        View detail = openHongShaoRou().getView();
        RatingBar stars = (RatingBar) detail.findViewById(R.id.score_rating_bar);

        // Picking a score is what enables the score button.
        stars.setRating(4);
        assertTrue(detail.findViewById(R.id.score_btn).isEnabled());
        detail.findViewById(R.id.score_btn).performClick();
        TestSupport.await("rated", () -> "打分成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast the stars are reset to exactly 0 (delta 0).
        assertEquals(0, stars.getRating(), 0);
    }

    @Test
    public void favouriteAfterLoginSavesTheRecipeAndRefreshesTheProfileFavourites() {
        // Logging in before startMain makes the activity start logged in; setting main here means
        // openHongShaoRou reuses it.
        TestSupport.logInAsNewUser("收藏家");
        main = startMain();
        showTab(main, SPMainActivity.PROFILE_TAB);
        // The favourites page's View is taken once and read again at the end, so the same view
        // must show the refreshed list after the tab switches.
        View favourites = favouritesPage();
        TestSupport.await("no favourites yet", () -> TestSupport.texts(favourites).contains("暂时没有收藏"));
        showTab(main, SPMainActivity.HOME_TAB);

        View detail = openHongShaoRou().getView();
        detail.findViewById(R.id.fav_btn).performClick();
        TestSupport.await("saved", () -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        // The second tap on an already saved recipe gets a different toast, answered by the
        // server.
        detail.findViewById(R.id.fav_btn).performClick();
        TestSupport.await("server's answer", () -> "已经收藏过了".equals(ShadowToast.getTextOfLatestToast()));

        back(main);
        showTab(main, SPMainActivity.PROFILE_TAB);
        TestSupport.await("profile favourites", () -> TestSupport.texts(favourites).contains("红烧肉"));
    }

    @Test
    public void shareAsksForStorageAndWithItAllowedReachesTheShareStandIn() {
        View detail = openHongShaoRou().getView();

        detail.findViewById(R.id.share_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The denial is fed straight into the activity's permission callback with
        // PERMISSION_DENIED, as if the user refused.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.no_storage_permission), ShadowToast.getTextOfLatestToast());

        // Granting the permission on the application shadow lets the second tap go past the
        // permission step without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.share_btn).performClick();
        // With no share client present the share fails, and its message is shown in the toast.
        assertEquals("分享失败:No SINA client is installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchButtonOpensTheRecipeSearch() {
        openHongShaoRou().getView().findViewById(R.id.search_btn).performClick();

        View search = top(main, SPSearchFragment.class).getView();
        // The search opens on pager page 0, and its hint shows it is the recipe search.
        assertEquals(0, ((ViewPager) search.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("搜索菜谱,食材", ((TextView) search.findViewById(R.id.edit_search)).getHint().toString());
    }

    @Test
    public void authorRowOpensTheCookRelatedRecipeOpensItAndBackCloses() {
        View detail = openHongShaoRou().getView();
        ((View) detail.findViewById(R.id.avatar_iv).getParent()).performClick();
        // The author row is the avatar's parent view; profileShown's result must equal the hot
        // recipe's userId as text.
        assertEquals(hotRecipe().userId + "", profileShown(main, hotRecipe().userName));
        back(main);

        ListView related = (ListView) detail.findViewById(R.id.list_view);
        // Position 0 with id 0 is passed as the item click.
        related.performItemClick(related.getChildAt(0), 0, 0);
        RecipeModel relatedRecipe = (RecipeModel) related.getItemAtPosition(0);
        View relatedDetail = RecipeScreens.shownRecipe(main).getView();
        assertEquals(relatedRecipe.shipuName, text(relatedDetail, R.id.name_tv));

        // The related recipe's own back button is used here rather than the Back key.
        relatedDetail.findViewById(R.id.back_btn).performClick();
        TestSupport.idle(100);
        // The top detail's view must be the very same View object as before, so the first detail
        // was kept, not rebuilt.
        assertEquals(detail, top(main, SPRecipeDetailFragment.class).getView());
    }

    /** Opens the seed's 红烧肉, the most viewed recipe, first in the home tab's hot row. */
    private SPRecipeDetailFragment openHongShaoRou() {
        // Starts the activity lazily so a test that logged in and started main first keeps its
        // activity.
        if (main == null) {
            main = startMain();
        }
        TestSupport.await("hot row", () -> hotRow().getChildCount() > 0);
        // Guards the seed order: if 红烧肉 is no longer first in the hot row, every test here would
        // open another recipe.
        assertEquals("红烧肉", hotRecipe().shipuName);
        hotRow().getChildAt(0).performClick();
        return RecipeScreens.shownRecipe(main);
    }

    private HorizontalListView hotRow() {
        return (HorizontalListView) main.findViewById(R.id.hot_list_view);
    }

    private RecipeModel hotRecipe() {
        return (RecipeModel) hotRow().getAdapter().getItem(0);
    }

    private long hongShaoRouId() {
        return hotRecipe().id;
    }

    /** The favourites page of the own profile tab. */
    private View favouritesPage() {
        // The idle lets the profile tab attach its child page fragments before they are searched.
        TestSupport.idle(100);
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB);
        for (Fragment page : profile.getChildFragmentManager().getFragments()) {
            // The profile holds several SPMyRecipeFragment pages; only the one whose "type"
            // argument is TYPE_FAVORITE is wanted.
            if (page instanceof SPMyRecipeFragment && page.getArguments().getInt("type") == SPMyRecipeFragment.TYPE_FAVORITE) {
                return page.getView();
            }
        }
        throw new AssertionError("no favourites page");
    }
}
