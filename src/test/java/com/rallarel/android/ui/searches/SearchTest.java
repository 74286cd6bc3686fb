/*
 * Robolectric tests that drive the search screen the way a user reaches it. Each test starts the
 * main activity and opens the search fragment from the question tab's "搜索" button. It types
 * keywords into the box through the IME search action, then polls the recipe page (index 0) or
 * question page (index 1) until rows arrive. The first setUp logs in a fresh user and publishes 21
 * recipes and 21 questions carrying MARK, so paging tests can expect 20 rows first and 21 after
 * scrolling. openSearch must run before box() or pageTab, because both read the search view it
 * sets. page() looks the child fragments up again on every call.
 */
package com.rallarel.android.ui.searches;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.models.db.SPSearchEntity;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.questions.SPQuestionDetailFragment;
import com.rallarel.android.ui.recipes.RecipeScreens;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;
import com.rallarel.android.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The search screen (jobs #31–#38), opened from the question tab as the program does. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport {

    /** A word found in exactly 21 recipes and 21 questions of this run: two pages of each. */
    private static final String MARK = "馄饨" + (System.nanoTime() % 1000000);
    /**
     * Static, so the server-side seeding runs only for the first setUp that finds it false; later
     * tests reuse the seeded recipes and questions.
     */
    private static boolean published;

    private SPMainActivity main;
    /**
     * Root view of the top SPSearchFragment, set by openSearch; after an activity recreation it
     * must be read again, because the old view belongs to the destroyed activity.
     */
    private View search;

    @Before
    public void setUp() {
        if (!published) {
            // A new user is needed because publishing and asking require a login.
            TestSupport.logInAsNewUser("馄饨师傅");
            for (int i = 1; i <= 21; i++) {
                // Every title contains MARK, so a search for MARK matches exactly these 21
                // recipes, one more than the 20-row first page.
                RecipeScreens.publish(MARK + " 第" + i + "份", "馄饨皮 20张，肉馅 200克", "1. 包馄饨。\n2. 煮熟。");
                ask(MARK + "怎么包？第" + i + "问", "");
            }
            // Runs after all publishing, so the tests do not start from the preferences the
            // seeding login left behind.
            TestSupport.clearPrefs();
            published = true;
        }
        // A fresh main activity for every test, started only after the seeding is done.
        main = startMain();
    }

    @Test
    public void aTabTapSwitchesTheSearchPager() {
        openSearch();
        ViewPager pager = (ViewPager) search.findViewById(R.id.view_pager);
        // The screen opens on the question page (item 1) because it was reached from the question
        // tab.
        assertEquals(1, pager.getCurrentItem());

        pageTab(search, 0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(pageTab(search, 0).isSelected());
        // The box hint follows the shown tab, so each tab click is checked against its own hint.
        assertEquals("搜索菜谱,食材", box().getHint().toString());

        pageTab(search, 1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("搜索问题", box().getHint().toString());
    }

    @Test
    public void theKeyboardSearchGoesToTheShownTabAndCancelCloses() {
        openSearch();
        type("红烧肉");
        // Search replies arrive asynchronously, so the rows are polled rather than read right
        // after typing.
        TestSupport.await("questions", () -> rowCount(list(1)) > 0);
        // Position 0 of the list is the pull-to-refresh indicator, so position 1 holds the first
        // result.
        assertTrue(((QuestionModel) list(1).getRefreshableView().getItemAtPosition(1)).title.contains("红烧肉"));
        // The keyword ran only on the shown question tab, so the recipe page is still empty.
        assertEquals(0, rowCount(list(0)));

        // A swipe to the recipe tab; the box then shows that tab's last keyword
        ((ViewPager) search.findViewById(R.id.view_pager)).setCurrentItem(0);
        type("番茄");
        TestSupport.await("recipes", () -> rowCount(list(0)) > 0);
        assertTrue(((RecipeModel) list(0).getRefreshableView().getItemAtPosition(1)).shipuName.contains("番茄"));

        search.findViewById(R.id.cancel_btn).performClick();
        TestSupport.idle(100);
        // Cancel pops the search fragment, which leaves the main activity's back stack empty.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void recipeTabShowsTheHotWordsAndTheHistoryNewestFirst() {
        // The hot words are stored as one comma-separated preference; the test waits until some
        // have been fetched.
        TestSupport.await("hot words", () -> !PreferenceHelper.getInstance().getString("words").isEmpty());
        List<String> words = Arrays.asList(PreferenceHelper.getInstance().getString("words").split(","));
        openRecipeSearch();
        type("鸡蛋");
        TestSupport.await("first search", () -> rowCount(list(0)) > 0);
        type("鸡翅");
        // Each successful search is saved as history, so two searches give two history rows.
        TestSupport.await("second search", () -> rowCount(list(0)) > 0);
        search.findViewById(R.id.cancel_btn).performClick();

        openRecipeSearch();
        View header = page(0).getView();
        // At most six hot-word buttons are filled; buttonTexts drops empty ones, so with four
        // words the first four are compared.
        assertEquals(words.subList(0, Math.min(6, words.size())), buttonTexts(header));
        // The second button row shows only with more than three words: with 5 words it is shown,
        // with 3 it stays hidden.
        assertEquals(words.size() > 3, header.findViewById(R.id.hot_row2_layout).isShown());
        assertTrue(header.findViewById(R.id.history_layout).isShown());
        // 鸡翅 was searched after 鸡蛋, so it comes first: history is newest first.
        assertEquals(Arrays.asList("鸡翅", "鸡蛋"), historyRows(list(0)));
    }

    @Test
    public void tappingAHotWordOrAHistoryRowListsItsRecipesAndSavesTheSearch() {
        TestSupport.await("hot words", () -> !PreferenceHelper.getInstance().getString("words").isEmpty());
        openRecipeSearch();
        // btn_1 carries the first hot word.
        TextView hotWord = (TextView) page(0).getView().findViewById(R.id.btn_1);
        String word = hotWord.getText().toString();
        hotWord.performClick();
        TestSupport.await("recipes", () -> rowCount(list(0)) > 0);
        // Type 0 is the recipe history; its first entry is the newest keyword, here the hot word
        // just tapped.
        assertEquals(word, SPDbManager.getInstance().querySearchByType(0).get(0).getKeyword());
        search.findViewById(R.id.cancel_btn).performClick();

        openRecipeSearch();
        assertEquals(word, historyRows(list(0)).get(0));
        ListView rows = list(0).getRefreshableView();
        // the hot words and history header is a row too; a tap on it does nothing
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        // Position 2 is the first history row (after the indicator and the header), which holds
        // the hot word.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        TestSupport.await("recipes", () -> rowCount(list(0)) > 0);
        // A history tap loads the results by setting the recipe page's keyword to the stored word.
        assertEquals(word, ((SPSearchRecipeFragment) page(0)).keyword);
        assertTrue(TestSupport.texts(rows).contains(((RecipeModel) rows.getItemAtPosition(1)).shipuName));
    }

    @Test
    public void recipeResultsLoadMoreUntilTheServersLastPage() {
        openRecipeSearch();
        type(MARK);
        PullToRefreshListView list = list(0);
        // The first page holds 20 rows, so only 20 of MARK's 21 recipes show at first.
        TestSupport.await("first page", () -> rowCount(list) == 20);

        RecipeScreens.scrollToEnd(list);
        // Scrolling to the end asks for page 2, which holds the 21st recipe.
        TestSupport.await("last page", () -> rowCount(list) == 21);
        // No page is asked for after the server's last
        RecipeScreens.scrollToEnd(list);
        // The short second page marked the end, so a further scroll neither starts loading nor
        // enables pull-up.
        assertFalse(RecipeScreens.loadingMore(list));
        assertFalse(RecipeScreens.pullUp(list));
        assertEquals(21, rowCount(list));
    }

    @Test
    public void aNewKeywordReplacesASearchStillLoading() {
        openSearch();
        // 红烧肉 is searched without idling, so its request is still running when MARK is typed.
        box().setText("红烧肉");
        box().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        type(MARK);
        TestSupport.await("questions", () -> rowCount(list(1)) == 20);
        // Waits long enough for a late reply to the first keyword; the list must still hold only
        // MARK's 20 rows.
        TestSupport.idle(500);
        assertEquals(20, rowCount(list(1)));
        assertTrue(((QuestionModel) list(1).getRefreshableView().getItemAtPosition(1)).title.contains(MARK));

        // The same race, now on the recipe page.
        pageTab(search, 0).performClick();
        box().setText("番茄");
        box().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        type(MARK);
        TestSupport.await("recipes", () -> rowCount(list(0)) == 20);
        TestSupport.idle(500);
        assertEquals(20, rowCount(list(0)));
        assertTrue(((RecipeModel) list(0).getRefreshableView().getItemAtPosition(1)).shipuName.contains(MARK));
    }

    @Test
    public void searchStillWorksOnceTheMainScreenIsRecreated() {
        // Built with its own controller instead of startMain so the activity can be recreated.
        ActivityController<SPMainActivity> controller = Robolectric.buildActivity(SPMainActivity.class).setup();
        main = controller.get();
        openSearch();
        controller.recreate();
        main = controller.get();
        TestSupport.idle(100);
        int homes = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Counts the fragments tagged as the home tab after recreation; exactly one means the
            // restored tab was not added a second time.
            homes += SPMainActivity.HOME_TAB.equals(f.getTag()) ? 1 : 0;
        }
        assertEquals(1, homes);

        // The search fragment survives the recreation, but its view must be read from the new
        // activity.
        search = top(main, SPSearchFragment.class).getView();
        type("红烧肉");
        TestSupport.await("questions", () -> rowCount(list(1)) > 0);
    }

    @Test
    public void clearingTheRecipeHistoryHidesIt() {
        // Type 0 holds recipe history and type 1 question history; the recipe page lists only the
        // type 0 entry.
        SPDbManager.getInstance().saveSearch(0, "鸡蛋");
        SPDbManager.getInstance().saveSearch(1, "面条");
        openRecipeSearch();
        assertEquals(Arrays.asList("鸡蛋"), historyRows(list(0)));

        // The recipe page's clear button empties only the recipe history; the question entry must
        // survive.
        page(0).getView().findViewById(R.id.clear_btn).performClick();
        TestSupport.idle(100);
        assertFalse(page(0).getView().findViewById(R.id.history_layout).isShown());
        assertTrue(historyRows(list(0)).isEmpty());
        assertTrue(SPDbManager.getInstance().querySearchByType(0).isEmpty());
        assertEquals(1, SPDbManager.getInstance().querySearchByType(1).size());
    }

    @Test
    public void tappingARecipeResultOpensItAndItsAvatarOpensTheCook() {
        openRecipeSearch();
        type("番茄炒蛋");
        TestSupport.await("recipes", () -> rowCount(list(0)) > 0);
        ListView rows = list(0).getRefreshableView();
        RecipeModel recipe = (RecipeModel) rows.getItemAtPosition(1);

        rows.performItemClick(rows.getChildAt(1), 1, 0);
        // The detail screen receives the tapped recipe's id as the long argument "shipuId".
        assertEquals(recipe.id, RecipeScreens.shownRecipe(main).getArguments().getLong("shipuId"));
        RecipeScreens.back(main);

        rows.getChildAt(1).findViewById(R.id.avatar_iv).performClick();
        // The profile screen takes the uid as a string, so the numeric userId is turned into text
        // for the comparison.
        assertEquals(recipe.userId + "", top(main, SPProfileFragment.class).getArguments().getString("uid"));
    }

    @Test
    public void questionTabShowsItsHistoryAndListsTheQuestionsFoundSavingTheSearch() {
        SPDbManager.getInstance().saveSearch(1, "蛋糕");
        openSearch();
        // The screen opens on the question page, so a stored question keyword is listed at once.
        assertEquals(Arrays.asList("蛋糕"), historyRows(list(1)));

        type("红烧肉");
        TestSupport.await("questions", () -> rowCount(list(1)) > 0);
        QuestionModel question = (QuestionModel) list(1).getRefreshableView().getItemAtPosition(1);
        // A result row shows the title, the answer count followed by "回答" and the follow count
        // followed by "关注", in that order.
        assertEquals(Arrays.asList(question.title, question.answerCount + "回答", question.guanzhuCount + "关注"),
                TestSupport.texts(list(1).getRefreshableView().getChildAt(1)));
        assertEquals("红烧肉", SPDbManager.getInstance().querySearchByType(1).get(0).getKeyword());
    }

    @Test
    public void questionResultsLoadMoreAndATapOpensTheQuestion() {
        openSearch();
        type(MARK);
        PullToRefreshListView list = list(1);
        TestSupport.await("first page", () -> rowCount(list) == 20);
        RecipeScreens.scrollToEnd(list);
        TestSupport.await("last page", () -> rowCount(list) == 21);

        ListView rows = list.getRefreshableView();
        // Scrolls back so position 1 is on screen after loading the second page.
        rows.setSelection(1);
        TestSupport.idle(100);
        QuestionModel question = (QuestionModel) rows.getItemAtPosition(1);
        // ListView children cover only the visible rows, so the child index is the adapter
        // position minus the first visible position; with position 1 shown first, that is child 0.
        rows.performItemClick(rows.getChildAt(1 - rows.getFirstVisiblePosition()), 1, 0);
        assertEquals(question.id, top(main, SPQuestionDetailFragment.class).getArguments().getLong("qid"));
    }

    @Test
    public void clearingTheQuestionHistoryHidesIt() {
        SPDbManager.getInstance().saveSearch(1, "面条");
        openSearch();

        page(1).getView().findViewById(R.id.clear_btn).performClick();
        TestSupport.idle(100);
        assertFalse(page(1).getView().findViewById(R.id.history_layout).isShown());
        assertTrue(historyRows(list(1)).isEmpty());
        assertTrue(SPDbManager.getInstance().querySearchByType(1).isEmpty());
    }

    @Test
    public void aSearchWithoutResultsShowsTheEmptyView() {
        openSearch();
        // The MARK suffix makes the keyword unlike any seeded title, so the search is expected to
        // come back empty.
        type("没有这道菜" + MARK);
        TestSupport.await("no questions", () -> TestSupport.texts(page(1).getView()).contains("暂无搜索结果"));

        pageTab(search, 0).performClick();
        // The recipe page runs its own search, so the keyword is typed again after switching tabs.
        type("没有这道菜" + MARK);
        TestSupport.await("no recipes", () -> TestSupport.texts(page(0).getView()).contains("暂无搜索结果"));
    }

    /** The question tab's search button, as the program opens the search screen (question page). */
    private void openSearch() {
        showTab(main, SPMainActivity.QUESTION_TAB);
        tap(main.findViewById(R.id.tab_4), "搜索");
        // The view is taken from whichever SPSearchFragment is now on top of the main activity.
        search = top(main, SPSearchFragment.class).getView();
    }

    private void openRecipeSearch() {
        openSearch();
        // Switches to the recipe page, since the screen opens on the question page.
        pageTab(search, 0).performClick();
        TestSupport.idle(100);
    }

    private void type(String keyword) {
        box().setText(keyword);
        box().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Gives the search request time to be sent before the caller starts polling.
        TestSupport.idle(100);
    }

    private EditText box() {
        return (EditText) search.findViewById(R.id.edit_search);
    }

    /** Search page i (0 recipes, 1 questions). */
    private Fragment page(int i) {
        // Lets pending fragment transactions settle before the child fragments are read.
        TestSupport.idle(100);
        SPSearchFragment screen = top(main, SPSearchFragment.class);
        for (Fragment f : screen.getChildFragmentManager().getFragments()) {
            // The support fragment list can hold null slots, so nulls are skipped while looking
            // for the page of the requested type.
            if (f != null && (i == 0 ? f instanceof SPSearchRecipeFragment : f instanceof SPSearchQuestionFragment)) {
                return f;
            }
        }
        throw new AssertionError("no search page " + i);
    }

    private PullToRefreshListView list(int i) {
        return (PullToRefreshListView) page(i).getView().findViewById(R.id.list_view);
    }

    /** Keywords of the history rows (those after the pull indicator and the hot words/history header). */
    private static List<String> historyRows(PullToRefreshListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rowCount(list); i++) {
            out.add(((SPSearchEntity) list.getRefreshableView().getItemAtPosition(i + 2)).getKeyword());
        }
        return out;
    }

    /**
     * Reads the six hot-word buttons in order, skipping empty ones, so fewer than six hot words
     * give a shorter list.
     */
    private static List<String> buttonTexts(View header) {
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6}) {
            String text = ((TextView) header.findViewById(id)).getText().toString();
            if (!text.isEmpty()) {
                out.add(text);
            }
        }
        return out;
    }
}
