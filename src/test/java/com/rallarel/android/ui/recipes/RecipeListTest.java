/*
 * Robolectric tests of the category tab and its sub-category result lists, the latest and hot
 * recipe grids opened from the home tab, and the full leaderboard. Before the first test a static
 * flag makes setUp publish 21 "饺子" recipes by 21 new cooks, one more than the 20-row page the list
 * checks expect, so every paged list has a second page. The helpers categoryList, openSubCategory,
 * openGrid and openLeaderboard start or reuse main, push the screen and wait until rows appear;
 * openGrid and openLeaderboard need main already started. Pull-down, offline runs and taps by text
 * come from TestSupport, while scrolling to the end comes from RecipeScreens.
 */
package com.rallarel.android.ui.recipes;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.api.model.UserModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.HorizontalListView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshGridView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.rallarel.android.ui.recipes.RecipeScreens.back;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Categories (#13–#19), the latest and hot grids (#20–#21) and the leaderboard (#22–#24). */
@RunWith(RobolectricTestRunner.class)
public class RecipeListTest extends TestSupport {

    /** 21 cooks with one "饺子" recipe each: more than one page of search hits, of recipes and of cooks. */
    private static boolean cooked;

    /**
     * Null until a test or categoryList starts the activity; openGrid and openLeaderboard use it
     * as it is.
     */
    private SPMainActivity main;

    @Before
    public void setUp() {
        // The recipes live on the server, so they are published only while cooked is false; after
        // that every setUp skips it.
        if (!cooked) {
            RecipeScreens.publishByNewCooks("饺子", 21);
            cooked = true;
        }
    }

    @Test
    public void categoryTabListsTheAssetCategoriesAndExpandsOne() {
        ListView list = categoryList();
        // The category list holds exactly six categories.
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(TestSupport.texts(list).containsAll(Arrays.asList("家常菜", "汤羹", "面食")));

        View row = list.getChildAt(0);
        // The sub-category area is collapsed until the toggle is tapped; the idle lets the
        // expansion take effect before it is checked.
        assertFalse(row.findViewById(R.id.expandable).isShown());
        row.findViewById(R.id.expandable_toggle_button).performClick();
        TestSupport.idle(100);
        assertTrue(row.findViewById(R.id.expandable).isShown());
        assertTrue(TestSupport.texts(row).containsAll(Arrays.asList("红烧肉", "宫保鸡丁", "番茄炒蛋")));
    }

    @Test
    public void subCategoryListsItsRecipesAndIsSavedAsASearch() {
        PullToRefreshListView list = openSubCategory(0, "红烧肉");

        TestSupport.await("recipes", () -> rowCount(list) > 0);
        // Position 1 is read as the first recipe because position 0 is taken by a header row, as
        // the header count in scrollToEnd shows.
        RecipeModel first = (RecipeModel) list.getRefreshableView().getItemAtPosition(1);
        assertTrue(first.shipuName.contains("红烧肉"));
        assertTrue(TestSupport.texts(list).contains(first.shipuName));
        // Opening a sub-category is recorded as a search: the newest type-0 search keyword is its
        // name.
        assertEquals("红烧肉", SPDbManager.getInstance().querySearchByType(0).get(0).getKeyword());
    }

    @Test
    public void subCategoryWithoutRecipesShowsNoResults() {
        // Category 4's "双皮奶" has no recipes, so the empty view's text appears instead of rows.
        openSubCategory(4, "双皮奶");

        TestSupport.await("empty view", () -> TestSupport.texts(categoryScreen()).contains("暂无搜索结果"));
    }

    @Test
    public void subCategoryLoadsMoreOnPullUp() {
        PullToRefreshListView list = openSubCategory(2, "饺子");
        // Exactly 20 rows is one full page; with 21 "饺子" recipes published a second page exists.
        TestSupport.await("first page", () -> rowCount(list) == 20);

        RecipeScreens.scrollToEnd(list);
        TestSupport.await("next page", () -> rowCount(list) > 20);
    }

    @Test
    public void subCategoryRetriedAfterAFailedLoadReplacesItsRowsOnPullDown() {
        // Offline, the first load fails and the error text is shown; the retry tap below runs back
        // online.
        offline(() -> {
            openSubCategory(2, "饺子");
            TestSupport.await("error view", () -> TestSupport.texts(categoryScreen()).contains("加载失败，点击重试"));
        });
        tap(categoryScreen(), "加载失败，点击重试");
        // The list is looked up again after the retry instead of keeping a view from the failed
        // run.
        PullToRefreshListView list = categoryScreen().findViewById(R.id.list_view);
        TestSupport.await("first page", () -> rowCount(list) == 20);

        pullDown(list);
        // A pull-down replaces the rows rather than appending, so the count stays 20 instead of
        // 40.
        assertEquals(20, rowCount(list));
    }

    @Test
    public void tappingACategoryRecipeOpensIt() {
        PullToRefreshListView list = openSubCategory(0, "番茄炒蛋");
        TestSupport.await("recipes", () -> rowCount(list) > 0);

        ListView rows = list.getRefreshableView();
        // Child 1 and position 1 both point at the first recipe below the header.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        assertEquals(((RecipeModel) rows.getItemAtPosition(1)).id,
                RecipeScreens.shownRecipe(main).getArguments().getLong("shipuId"));
    }

    @Test
    public void tappingTheAvatarOfACategoryRecipeOpensTheCook() {
        PullToRefreshListView list = openSubCategory(0, "番茄炒蛋");
        TestSupport.await("recipes", () -> rowCount(list) > 0);

        ListView rows = list.getRefreshableView();
        // The avatar inside the row opens the cook's profile instead of the recipe.
        rows.getChildAt(1).findViewById(R.id.avatar_iv).performClick();
        assertEquals(((RecipeModel) rows.getItemAtPosition(1)).userId + "",
                top(main, SPProfileFragment.class).getArguments().getString("uid"));
    }

    @Test
    public void latestGridListsTheNewestRecipesRefreshesOnPullDownAndLoadsMoreOnPullUp() {
        TestSupport.logInAsNewUser("新厨");
        // The nanoTime suffix makes the name unique, so it must be the newest recipe; publish
        // posts as the user logged in just before.
        RecipeScreens.publish("最新的菜 " + System.nanoTime(), "", "");
        main = startMain();
        PullToRefreshGridView grid = openGrid(R.id.more_latest_btn);
        assertEquals(20, rowCount(grid));
        String newest = ((RecipeModel) grid.getRefreshableView().getItemAtPosition(0)).shipuName;
        assertTrue(newest.startsWith("最新的菜"));

        // a pull that fails closes its indicator; the next one reloads
        offline(() -> pullDown(grid));
        // A recipe published after the grid loaded only shows up once the grid reloads.
        String newer = "更新的菜 " + System.nanoTime();
        RecipeScreens.publish(newer, "", "");
        pullDown(grid);
        // Still one page of 20, now with the newer recipe at position 0.
        assertEquals(20, rowCount(grid));
        assertEquals(newer, ((RecipeModel) grid.getRefreshableView().getItemAtPosition(0)).shipuName);

        RecipeScreens.scrollToEnd(grid);
        TestSupport.await("next page", () -> rowCount(grid) > 20);
    }

    @Test
    public void hotGridListsTheMostViewedRecipesFirst() {
        main = startMain();
        PullToRefreshGridView grid = openGrid(R.id.more_hot_btn);

        GridView tiles = grid.getRefreshableView();
        // Each tile must have at least as many views as the next: 9, 7, 7, 3 passes, 7, 9 fails.
        // With fewer than two tiles the loop does not run.
        for (int i = 1; i < tiles.getCount(); i++) {
            RecipeModel before = (RecipeModel) tiles.getItemAtPosition(i - 1);
            assertTrue(before.browserTimes >= ((RecipeModel) tiles.getItemAtPosition(i)).browserTimes);
        }
        assertTrue(TestSupport.texts(tiles).contains(((RecipeModel) tiles.getItemAtPosition(0)).shipuName));
    }

    @Test
    public void tappingAGridTileOpensTheRecipeAndItsAuthorOpensTheCook() {
        main = startMain();
        GridView tiles = openGrid(R.id.more_latest_btn).getRefreshableView();
        RecipeModel recipe = (RecipeModel) tiles.getItemAtPosition(0);

        tiles.performItemClick(tiles.getChildAt(0), 0, 0);
        assertEquals(recipe.id, RecipeScreens.shownRecipe(main).getArguments().getLong("shipuId"));
        back(main);

        ((View) tiles.getChildAt(0).findViewById(R.id.recipe_name_tv).getParent()).performClick();
        assertEquals(recipe.userId + "", top(main, SPProfileFragment.class).getArguments().getString("uid"));
    }

    @Test
    public void leaderboardListsCooksWithTheirCountsRefreshesAndLoadsMore() {
        main = startMain();
        PullToRefreshListView list = openLeaderboard();
        assertEquals(20, rowCount(list));
        UserModel first = (UserModel) list.getRefreshableView().getItemAtPosition(1);
        View row = list.getRefreshableView().getChildAt(1);
        // The row's texts in order: name, view count, favourite count, and the follow button's
        // "关注".
        assertEquals(Arrays.asList(first.username, first.browserTimes + "", first.shipuSaves + "", "关注"), TestSupport.texts(row));

        pullDown(list);
        // Refreshing replaces the page, so the count stays 20.
        assertEquals(20, rowCount(list));

        RecipeScreens.scrollToEnd(list);
        TestSupport.await("next page", () -> rowCount(list) > 20);
    }

    @Test
    public void tappingALeaderboardCookOpensTheirProfile() {
        main = startMain();
        ListView rows = openLeaderboard().getRefreshableView();

        // Child 2 at position 2 is the second cook below the header.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        assertEquals(((UserModel) rows.getItemAtPosition(2)).id + "",
                top(main, SPProfileFragment.class).getArguments().getString("uid"));
    }

    @Test
    public void followingACookAfterLoginMarksThemFollowedAndASecondFollowShowsTheServersAnswer() {
        TestSupport.logInAsNewUser("粉丝");
        main = startMain();
        // The home row is waited for before following, so it holds data loaded before the follow.
        HorizontalListView homeRow = (HorizontalListView) main.findViewById(R.id.leader_list_view);
        TestSupport.await("home leaderboard", () -> homeRow.getChildCount() > 0);
        ListView rows = openLeaderboard().getRefreshableView();

        Button follow = (Button) rows.getChildAt(1).findViewById(R.id.follow_btn);
        follow.performClick();
        TestSupport.await("followed", () -> "已关注".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful follow the button is disabled and shows "已关注".
        assertFalse(follow.isEnabled());
        assertEquals("已关注", follow.getText().toString());

        // The home row was loaded before the follow and still offers it for the same cook
        back(main);
        // The leaderboard's first cook is also the home row's first item, so the home row's button
        // targets the cook just followed.
        assertEquals(((UserModel) rows.getItemAtPosition(1)).id, ((UserModel) homeRow.getAdapter().getItem(0)).id);
        homeRow.getChildAt(0).findViewById(R.id.follow_btn).performClick();
        TestSupport.await("server's answer", () -> "已经关注过了".equals(ShadowToast.getTextOfLatestToast()));
    }

    private ListView categoryList() {
        if (main == null) {
            main = startMain();
        }
        // Switching to the category tab must make tab_2 visible before its list is used.
        showTab(main, SPMainActivity.CATEGORY_TAB);
        assertTrue(main.findViewById(R.id.tab_2).isShown());
        return (ListView) main.findViewById(R.id.tab_2).findViewById(R.id.list_view);
    }

    /** Expands the category in the given row and taps its sub-category button. */
    private PullToRefreshListView openSubCategory(int category, String name) {
        ListView list = categoryList();
        // Selecting the position scrolls the row into view; its child index is the position minus
        // the first visible one, e.g. category 4 with first visible 2 gives child 2.
        list.setSelection(category);
        TestSupport.idle(100);
        View row = list.getChildAt(category - list.getFirstVisiblePosition());
        row.findViewById(R.id.expandable_toggle_button).performClick();
        TestSupport.idle(100);
        // The sub-category is tapped by its text inside the expanded row.
        tap(row, name);

        SPCategoryRecipeListFragment screen = top(main, SPCategoryRecipeListFragment.class);
        // The pushed screen must show the sub-category's name, so the right one opened.
        assertTrue(TestSupport.texts(screen.getView()).contains(name));
        return (PullToRefreshListView) screen.getView().findViewById(R.id.list_view);
    }

    private View categoryScreen() {
        return top(main, SPCategoryRecipeListFragment.class).getView();
    }

    private PullToRefreshGridView openGrid(int moreButton) {
        main.findViewById(moreButton).performClick();
        PullToRefreshGridView grid = (PullToRefreshGridView) top(main, SPRecipeGridFragment.class).getView()
                .findViewById(R.id.grid_view);
        TestSupport.await("grid", () -> rowCount(grid) > 0);
        return grid;
    }

    private PullToRefreshListView openLeaderboard() {
        main.findViewById(R.id.more_leader_btn).performClick();
        PullToRefreshListView list = (PullToRefreshListView) top(main, SPLeaderboardFragment.class).getView()
                .findViewById(R.id.list_view);
        TestSupport.await("leaderboard", () -> rowCount(list) > 0);
        return list;
    }
}
