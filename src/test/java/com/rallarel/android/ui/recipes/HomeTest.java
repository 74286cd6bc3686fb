/*
 * Robolectric tests of the home tab: each test starts the main activity, waits until the latest
 * and leaderboard rows have children, then checks what the tab shows and which screen each tap
 * pushes. The fields main and home are set afresh by openHome before every test, and row(id) looks
 * up the horizontal lists below home only. Taps that push a screen are undone with back(main), so
 * the next tap again lands on the home rows. shownRecipe reads the "shipuId" argument of the top
 * recipe detail only after its name is shown, so the id check cannot run on an empty screen.
 */
package com.rallarel.android.ui.recipes;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.api.model.UserModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.HorizontalListView;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.rallarel.android.ui.recipes.RecipeScreens.back;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home tab (jobs #6–#10): what it loads and where its taps lead. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

    private SPMainActivity main;
    /**
     * Root of the home tab (R.id.tab_1); every row lookup searches only below it, so views of
     * screens pushed on top are never found by mistake.
     */
    private View home;

    @Before
    public void openHome() {
        main = startMain();
        home = main.findViewById(R.id.tab_1);
        // Only the latest and leaderboard rows are waited on here; the banner, hot row and hot
        // words are not part of this wait.
        TestSupport.await("home data", () -> row(R.id.latest_list_view).getChildCount() > 0
                && row(R.id.leader_list_view).getChildCount() > 0);
    }

    @Test
    public void homeShowsBannerLatestHotAndLeaderboardAndStoresHotWords() {
        // The hot words are only stored (the search screen shows them); the prefs started empty
        TestSupport.await("hot words", () -> !PreferenceHelper.getInstance().getString("words").isEmpty());

        // The banner pager must have at least one page from its adapter.
        assertTrue(((ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount() > 0);
        assertTrue(row(R.id.hot_list_view).getChildCount() > 0);
        assertTrue(home.findViewById(R.id.latest_layout).isShown());
        assertTrue(home.findViewById(R.id.hot_layout).isShown());
        // "小厨娘" is the seed author expected among the leaderboard cooks.
        assertTrue(TestSupport.texts(row(R.id.leader_list_view)).contains("小厨娘"));
        // The loading cover is gone once both counted requests are in
        assertFalse(((SPFrameLayout4Loading) home.findViewById(R.id.loading_layout)).isLoading());
        // Reading the adapter's first item and the first drawn child ties the row's order to the
        // data: the first child's name view must show item 0's shipuName.
        RecipeModel first = (RecipeModel) row(R.id.latest_list_view).getAdapter().getItem(0);
        assertEquals(first.shipuName, text(row(R.id.latest_list_view).getChildAt(0), R.id.recipe_name_tv));
    }

    @Test
    public void tappingTheBannerOrALatestOrHotRecipeOpensTheRecipe() {
        // The banner shows the hottest recipes with pictures: first of all the seed's 红烧肉, as in the hot row
        ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(0).performClick();
        // shownRecipe waits for the detail's name before reading its id, so this compares against
        // a loaded screen.
        assertEquals(((RecipeModel) row(R.id.hot_list_view).getAdapter().getItem(0)).id, shownRecipe());
        back(main);

        // Child 1 rather than 0 checks that the tapped position, not just the first item, decides
        // which recipe opens.
        row(R.id.latest_list_view).getChildAt(1).performClick();
        assertEquals(((RecipeModel) row(R.id.latest_list_view).getAdapter().getItem(1)).id, shownRecipe());
        back(main);

        row(R.id.hot_list_view).getChildAt(0).performClick();
        assertEquals(((RecipeModel) row(R.id.hot_list_view).getAdapter().getItem(0)).id, shownRecipe());
    }

    @Test
    public void tappingALeaderboardUserOpensTheirProfile() {
        row(R.id.leader_list_view).getChildAt(0).performClick();

        SPProfileFragment profile = top(main, SPProfileFragment.class);
        UserModel user = (UserModel) row(R.id.leader_list_view).getAdapter().getItem(0);
        // The profile receives the uid as a String argument, so the long id is turned into text
        // before comparing.
        assertEquals(user.id + "", profile.getArguments().getString("uid"));
    }

    @Test
    public void moreLatestAndMoreHotOpenTheRecipeGridAndBackReturnsHome() {
        home.findViewById(R.id.more_latest_btn).performClick();
        SPRecipeGridFragment grid = top(main, SPRecipeGridFragment.class);
        assertTrue(TestSupport.texts(grid.getView()).contains("最新菜谱"));

        back(main);
        // Zero entries after one Back shows the grid was the only fragment pushed.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(home.isShown());

        home.findViewById(R.id.more_hot_btn).performClick();
        // Both buttons open the same grid fragment class; only its title text tells latest from
        // hot.
        assertTrue(TestSupport.texts(top(main, SPRecipeGridFragment.class).getView()).contains("最热菜谱"));
    }

    @Test
    public void moreLeaderboardOpensTheFullLeaderboard() {
        home.findViewById(R.id.more_leader_btn).performClick();

        SPLeaderboardFragment board = top(main, SPLeaderboardFragment.class);
        // The full leaderboard loads its own data, so its content is awaited rather than asserted
        // at once.
        TestSupport.await("leaderboard", () -> TestSupport.texts(board.getView()).contains("小厨娘"));
    }

    private long shownRecipe() {
        return RecipeScreens.shownRecipe(main).getArguments().getLong("shipuId");
    }

    private HorizontalListView row(int id) {
        return (HorizontalListView) home.findViewById(id);
    }
}
