/*
 * Robolectric tests of the own profile tab: the header counts and images, the three pages behind
 * its indicator (recipes with mine, browsed and drafts sub tabs, favourites, and questions with my
 * questions and my answers sub tabs), paging, refresh through handler messages and activity
 * results, empty views and following. Each test creates data through the API client, then calls
 * openProfileTab, which sets main and profile; every lookup helper reads those fields, so it must
 * run first. Pages are found as child fragments of the profile fragment, and each page's list is
 * found by one shared view id. Counts are awaited because loads finish asynchronously.
 */
package com.rallarel.android.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.api.model.UploadRecipeModel;
import com.rallarel.android.models.api.model.UserInfoModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.login.SPLoginActivity;
import com.rallarel.android.ui.questions.SPQuestionDetailFragment;
import com.rallarel.android.ui.recipes.SPRecipeDetailFragment;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.upload.SPUploadEditFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.utils.RequestCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.rallarel.android.ui.recipes.RecipeScreens.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The own profile tab and the pages it holds (jobs.md #62–#79), run against the replacement server.
 * (The message and settings buttons, #63/#64, open the screens of MessageTest and SettingsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends TestSupport {

    /**
     * Page indices of the recipe pager, also used as tab indices when a sub tab is tapped; BROWSED
     * is only read, never tapped.
     */
    private static final int MINE = 0, BROWSED = 1, DRAFTS = 2;

    private SPMainActivity main;
    private SPProfileFragment profile;

    @Test
    public void profileTabShowsHeaderAndSwitchesPagesFromItsIndicator() {
        LoginResponseModel me = TestSupport.logInAsNewUser("页头厨师");
        publish("人气菜", "面粉", "和面");
        // A second account looks up my user info and favourites my recipe; the header's view and
        // favourite counts of 1 show that these two calls are what it counts.
        asAnotherUser("路过的厨友", () -> {
            // a visit to my page and a favourite of my recipe
            call((ApiCallback<UserInfoModel> cb) -> ApiClient.getInstance().getUserInfo(me.uid, cb));
            // Page 1 of my recipes holds only the recipe just published, so entry 0 is that
            // recipe.
            long id = call((ApiCallback<RecipeListModel> cb) -> ApiClient.getInstance().getMyRecipes(me.uid, 1, cb)).list.get(0).id;
            call((ApiCallback<BaseResponseModel> cb) -> ApiClient.getInstance().favRecipe(id, cb));
        });
        openProfileTab();
        TestSupport.await("header", () -> "页头厨师".equals(text(R.id.name_tv)));
        assertEquals("1", text(R.id.view_count_tv));
        assertEquals("1", text(R.id.fav_count_tv));

        ViewPager pager = profile.getView().findViewById(R.id.id_stickynavlayout_viewpager);
        ViewGroup indicator = profile.getView().findViewById(R.id.id_stickynavlayout_indicator);
        assertEquals(Arrays.asList("菜谱", "收藏", "问答"), TestSupport.texts(indicator));
        // Each tap is checked with no idle in between, so the pager must change page right away.
        indicator.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        indicator.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        indicator.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void headerAvatarAndBlurLoadTheSizedUrlTheServerServes() throws Exception {
        LoginResponseModel me = TestSupport.logInAsNewUser("头像厨师");
        String avatar = call((ApiCallback<UserInfoModel> cb) -> ApiClient.getInstance().getUserInfo(me.uid, cb)).user.userImage;
        openProfileTab();
        TestSupport.await("header", () -> "头像厨师".equals(text(R.id.name_tv)));
        String url = loadedUrl(profile.getView().findViewById(R.id.avatar_iv));
        // The header loads the server's image URL with a fixed size suffix, and the blurred
        // background loads the same URL.
        assertEquals(avatar + "@250w_250h_90q_1e_1c.jpg", url);
        assertEquals(url, loadedUrl(profile.getView().findViewById(R.id.blur_iv)));

        // A real HTTP request checks that the sized URL is served as an image with at least one
        // byte of content.
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getContentType().startsWith("image/"));
        try (InputStream in = get.getInputStream()) {
            assertTrue(in.read(new byte[64]) > 0);
        }
    }

    @Test
    public void myRecipesLoadTheNextPageWhenScrolledToTheEnd() throws InterruptedException {
        TestSupport.logInAsNewUser("多产厨师");
        // 21 recipes is one more than the 20-row first page, so page 2 holds exactly one; the
        // newest comes first, so row 0 is number 21.
        for (int i = 1; i <= 21; i++) {
            publish("翻页菜" + i, "面粉", "和面");
        }
        openProfileTab();
        AbsListView grid = list(recipePage(MINE));
        TestSupport.await("first page", () -> grid.getCount() == 20);
        assertEquals("翻页菜21", ((RecipeModel) grid.getItemAtPosition(0)).shipuName);

        // at the end, away and back before the reply: page 2 is asked for once
        grid.setSelection(grid.getCount() - 1);
        layOut(grid);
        grid.setSelection(0);
        layOut(grid);
        grid.setSelection(grid.getCount() - 1);
        layOut(grid);
        TestSupport.await("second page", () -> grid.getCount() == 21);
        // The sleep and idle leave time for any late duplicate reply before the count is checked
        // as 21.
        Thread.sleep(300);
        TestSupport.idle(100);
        assertEquals(21, grid.getCount());
        // The oldest recipe ends the list at index 20.
        assertEquals("翻页菜1", ((RecipeModel) grid.getItemAtPosition(20)).shipuName);

        // a recipe published from the editor (result 1120) reloads page 1, and scrolling loads more again
        publish("翻页菜22", "面粉", "和面");
        // Result code 1120 is the editor's request code; it must reload from page 1, giving 20
        // rows again with the newest recipe first, and with 22 recipes the next page then brings
        // the count to 22.
        shadowOf(main).callOnActivityResult(1120, Activity.RESULT_OK, null);
        TestSupport.await("reloaded first page", () -> grid.getCount() == 20 && "翻页菜22".equals(((RecipeModel) grid.getItemAtPosition(0)).shipuName));
        grid.setSelection(grid.getCount() - 1);
        TestSupport.idle(100);
        TestSupport.await("second page again", () -> grid.getCount() == 22);
    }

    @Test
    public void favouritesShowFavouredRecipesAndTheirAuthorOpensTheirProfile() {
        TestSupport.logInAsNewUser("收藏厨师");
        // Made before the tab opens, so the favourites page shows it on its first load.
        RecipeModel recipe = favouriteSomeonesRecipe();
        openProfileTab();
        tapProfileIndicator(1);
        AbsListView grid = list(favourites());
        TestSupport.await("favourites", () -> grid.getCount() == 1);
        assertEquals(recipe.shipuName, ((TextView) grid.getChildAt(0).findViewById(R.id.recipe_name_tv)).getText().toString());

        SPProfileFragment other = openAuthorFromFavourites();
        TestSupport.await("their header", () -> recipe.userName.equals(text(other, R.id.name_tv)));
        // Another cook's profile shows the send and follow buttons and hides settings, unlike the
        // own one.
        assertEquals("厨友主页", text(other, R.id.title_tv));
        assertEquals(View.VISIBLE, other.getView().findViewById(R.id.send_tv).getVisibility());
        assertEquals(View.VISIBLE, other.getView().findViewById(R.id.follow_btn).getVisibility());
        assertEquals(View.GONE, other.getView().findViewById(R.id.settings_btn).getVisibility());

        other.getView().findViewById(R.id.back_btn).performClick();
        TestSupport.idle(100);
        // The author's profile was the only entry on the back stack, so leaving it empties the
        // stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void followFromAnotherUsersProfileAfterLogin() {
        TestSupport.logInAsNewUser("关注厨师");
        RecipeModel recipe = favouriteSomeonesRecipe();
        openProfileTab();
        tapProfileIndicator(1);
        TestSupport.await("favourites", () -> list(favourites()).getCount() == 1);
        SPProfileFragment other = openAuthorFromFavourites();
        View follow = other.getView().findViewById(R.id.follow_btn);

        // After the toast, the button stays disabled, and the server reports the author as
        // followed; the id is turned into a String with + "".
        follow.performClick();
        TestSupport.await("followed", () -> "已关注".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(follow.isEnabled());
        assertTrue(call((ApiCallback<UserInfoModel> cb) ->
                ApiClient.getInstance().getUserInfo(recipe.userId + "", cb)).user.guanzhu);
    }

    @Test
    public void browsedRecipesShowWhatWasViewedOnReturn() {
        TestSupport.logInAsNewUser("浏览厨师");
        publish("看过的菜", "面粉", "和面");
        openProfileTab();
        AbsListView mine = list(recipePage(MINE));
        AbsListView browsed = list(recipePage(BROWSED));
        TestSupport.await("mine", () -> mine.getCount() == 1);
        // The browsed page starts empty and fills with no explicit refresh once the detail screen
        // is left.
        assertEquals(0, browsed.getCount());

        mine.performItemClick(mine.getChildAt(0), 0, 0);
        TestSupport.idle(100);
        assertTrue(top(main) instanceof SPRecipeDetailFragment);
        TestSupport.await("detail", () -> TestSupport.texts(top(main).getView()).contains("看过的菜"));
        main.onBackPressed();
        TestSupport.idle(100);
        assertEquals(1, browsed.getCount());
        assertEquals("看过的菜", ((RecipeModel) browsed.getItemAtPosition(0)).shipuName);
    }

    @Test
    public void draftsShowSavedDraftsOnTheirSubTab() {
        TestSupport.logInAsNewUser("草稿厨师");
        saveDraft("未完成的菜");
        openProfileTab();
        tapRecipeSubTab(DRAFTS);
        AbsListView grid = list(recipePage(DRAFTS));
        TestSupport.await("drafts", () -> grid.getCount() == 1);
        List<String> tile = TestSupport.texts(grid.getChildAt(0));
        assertEquals("未完成的菜", tile.get(0));
        // The second text must begin with a date and time in the form yyyy-MM-dd HH:mm; anything
        // may follow.
        assertTrue(tile.get(1).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*"));
    }

    @Test
    public void aDraftOpensInTheEditor() {
        TestSupport.logInAsNewUser("编辑厨师");
        long id = saveDraft("要编辑的菜");
        openProfileTab();
        tapRecipeSubTab(DRAFTS);
        AbsListView grid = list(recipePage(DRAFTS));
        TestSupport.await("drafts", () -> grid.getCount() == 1);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A draft opens the editor through a started activity with request code 1120, which
        // Robolectric records without launching; the test builds that activity itself from the
        // captured intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1120, started.requestCode);
        Intent intent = started.intent;
        assertEquals(SPUploadEditFragment.class.getName(), intent.getStringExtra("fragment"));
        Activity editor = Robolectric.buildActivity(SPCommonActivity.class, intent).setup().get();
        TestSupport.idle(100);
        assertEquals("要编辑的菜", ((EditText) editor.findViewById(R.id.et_name)).getText().toString());
        // The draft travels to the editor as a serializable recipe inside the "args" bundle.
        assertEquals(id, ((RecipeModel) intent.getBundleExtra("args").getSerializable("recipe")).id);
    }

    @Test
    public void aDraftIsDeletedOnlyAfterConfirming() {
        TestSupport.logInAsNewUser("删稿厨师");
        saveDraft("要删的菜");
        openProfileTab();
        tapRecipeSubTab(DRAFTS);
        AbsListView grid = list(recipePage(DRAFTS));
        TestSupport.await("drafts", () -> grid.getCount() == 1);

        grid.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        // Cancelling must leave both the tile and the server's draft list untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(500);
        assertEquals(1, grid.getCount());
        assertNotNull(myDrafts().list);

        grid.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        // After confirming, the grid is empty and the server's list comes back null rather than
        // empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await("deleted", () -> "已删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, grid.getCount());
        assertNull(myDrafts().list);
    }

    @Test
    public void myQuestionsListAndOpenTheQuestion() {
        LoginResponseModel me = TestSupport.logInAsNewUser("提问厨师");
        ask("我的问题：面怎么发？", "");
        openProfileTab();
        // Indicator page 2 holds the questions, and its sub page 0 lists my questions.
        tapProfileIndicator(2);
        AbsListView questions = list(questionPage(0));
        TestSupport.await("my questions", () -> questions.getCount() == 1);
        assertTrue(TestSupport.texts(questions.getChildAt(0)).contains("我的问题：面怎么发？"));

        questions.performItemClick(questions.getChildAt(0), 0, 0);
        TestSupport.idle(100);
        assertTrue(top(main) instanceof SPQuestionDetailFragment);
        TestSupport.await("question", () -> TestSupport.texts(top(main).getView()).contains("我的问题：面怎么发？"));
        main.onBackPressed();
        TestSupport.idle(100);

        // The avatar on my own question opens a profile carrying my uid.
        questions.getChildAt(0).findViewById(R.id.avatar_iv).performClick();
        TestSupport.idle(100);
        assertEquals(me.uid, top(main).getArguments().getString("uid"));
    }

    @Test
    public void myAnswersListTheQuestionWithMyAnswerAndOpenIt() {
        TestSupport.logInAsNewUser("出题人");
        long qid = ask("谁来答：汤太咸？", "");
        // A second login switches accounts, so the answer belongs to a different cook than the
        // question.
        TestSupport.logInAsNewUser("回答厨师");
        answer(qid, "加点水再煮");
        openProfileTab();
        tapProfileIndicator(2);
        tapQuestionSubTab(1);
        AbsListView answers = list(questionPage(1));
        TestSupport.await("my answers", () -> answers.getCount() == 1);
        List<String> row = TestSupport.texts(answers.getChildAt(0));
        assertTrue(row.toString(), row.contains("谁来答：汤太咸？") && row.contains("加点水再煮"));

        answers.performItemClick(answers.getChildAt(0), 0, 0);
        TestSupport.idle(100);
        assertEquals(qid, top(main).getArguments().getLong("qid"));
    }

    @Test
    public void myQuestionsAndAnswersLoadTheirLastPage() {
        TestSupport.logInAsNewUser("多问多答");
        for (int i = 1; i <= 21; i++) {
            // Each pass asks and answers its own question, so both lists hold 21 rows; selecting
            // row 19, the last of the first page, must fetch the 21st.
            answer(ask("问答翻页" + i, ""), "答" + i);
        }
        openProfileTab();
        tapProfileIndicator(2);
        AbsListView questions = list(questionPage(0));
        TestSupport.await("first page of questions", () -> questions.getCount() == 20);
        questions.setSelection(19);
        TestSupport.idle(100);
        TestSupport.await("last page of questions", () -> questions.getCount() == 21);

        tapQuestionSubTab(1);
        AbsListView answers = list(questionPage(1));
        TestSupport.await("first page of answers", () -> answers.getCount() == 20);
        answers.setSelection(19);
        TestSupport.idle(100);
        TestSupport.await("last page of answers", () -> answers.getCount() == 21);
    }

    @Test
    public void refreshMessagesReachTheirPages() {
        TestSupport.logInAsNewUser("刷新厨师");
        openProfileTab();
        tapRecipeSubTab(DRAFTS);
        // The drafts sub tab is tapped first so its page is among the five that must finish
        // loading; data made afterwards then shows only after a refresh.
        TestSupport.await("first loads", () -> loaded(recipePage(MINE), favourites(), recipePage(DRAFTS), questionPage(0), questionPage(1)));

        favouriteSomeonesRecipe();
        long qid = ask("刷新的问题", "");
        answer(qid, "第一个回答");
        saveDraft("刷新的草稿");
        publish("刷新的菜", "面粉", "和面");

        // mine, favourites, drafts, my questions, my answers
        SPMainActivity.handler.sendEmptyMessage(RequestCodes.RECIPE_FAVORITED);
        // Each message reloads only its own lists: here only favourites shows its new row, while
        // the recipe published above stays hidden until 1120.
        TestSupport.await("RECIPE_FAVORITED", () -> Arrays.asList(0, 1, 0, 0, 0).equals(counts()));
        SPMainActivity.handler.sendEmptyMessage(RequestCodes.QUESTION_ASKED);
        TestSupport.await("QUESTION_ASKED", () -> Arrays.asList(0, 1, 0, 1, 0).equals(counts()));
        SPMainActivity.handler.sendEmptyMessage(RequestCodes.QUESTION_ANSWERED);
        TestSupport.await("QUESTION_ANSWERED", () -> Arrays.asList(0, 1, 0, 1, 1).equals(counts()));
        SPMainActivity.handler.sendEmptyMessage(RequestCodes.DRAFTS_CHANGED);
        TestSupport.await("DRAFTS_CHANGED", () -> Arrays.asList(0, 1, 1, 1, 1).equals(counts()));
        answer(qid, "第二个回答");
        SPMainActivity.handler.sendEmptyMessage(RequestCodes.ANSWERS_CHANGED);
        // Both answers are on the same question, yet the list shows 2, so it holds one row per
        // answer.
        TestSupport.await("ANSWERS_CHANGED", () -> Arrays.asList(0, 1, 1, 1, 2).equals(counts()));
        // Calling onActivityResult directly with 1120 reloads only my recipes, revealing the
        // recipe published earlier.
        main.onActivityResult(1120, Activity.RESULT_OK, null);
        TestSupport.await("1120", () -> Arrays.asList(1, 1, 1, 1, 2).equals(counts()));
    }

    @Test
    public void emptyPagesShowTheirEmptyView() {
        TestSupport.logInAsNewUser("空页厨师");
        openProfileTab();
        tapRecipeSubTab(DRAFTS);
        TestSupport.await("empty views", this::emptyViewsShown);
    }

    @Test
    public void followingOneselfShowsTheServersRefusal() {
        // A guest opens a cook's profile from the question tab, taps follow and logs in as that cook
        String name = "自己" + System.nanoTime();
        TestSupport.logInAsNewUser(name);
        ask("我会关注自己吗？", "");
        // Clearing prefs ends the session, so the profile is opened as a guest.
        TestSupport.clearPrefs();
        main = startMain();
        showTab(main, SPMainActivity.QUESTION_TAB);
        View pending = main.findViewById(R.id.pending_q1);
        TestSupport.await("questions", () -> TestSupport.texts(pending).contains("我会关注自己吗？"));
        pending.findViewById(R.id.avatar_iv).performClick();
        TestSupport.idle(100);
        SPProfileFragment cook = (SPProfileFragment) top(main);
        TestSupport.await("their header", () -> name.equals(text(cook, R.id.name_tv)));

        // As a guest, follow leads to login; after logging in as the cook shown, the server
        // refuses and the button stays enabled.
        cook.getView().findViewById(R.id.follow_btn).performClick();
        SPLoginActivity login = TestSupport.follow(main, SPLoginActivity.class);
        ((EditText) login.findViewById(R.id.et_input_account)).setText(name);
        ((EditText) login.findViewById(R.id.et_input_password)).setText("secret");
        login.findViewById(R.id.button_login).performClick();
        TestSupport.await("refusal", () -> "不能关注自己".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cook.getView().findViewById(R.id.follow_btn).isEnabled());
    }

    // ---- the screens ----

    private void openProfileTab() {
        main = startMain();
        showTab(main, SPMainActivity.PROFILE_TAB);
        // The profile fragment is found by the same tag used to show the tab.
        profile = (SPProfileFragment) main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB);
    }

    private void tapProfileIndicator(int page) {
        ((ViewGroup) profile.getView().findViewById(R.id.id_stickynavlayout_indicator)).getChildAt(page).performClick();
        TestSupport.idle(100);
    }

    private void tapRecipeSubTab(int tab) {
        tapTab(child(SPProfileRecipeFragment.class), tab);
    }

    private void tapQuestionSubTab(int tab) {
        tapTab(child(SPProfileQuestionFragment.class), tab);
    }

    /**
     * The tab view comes from pageTab on the host's view, and the idle lets the page switch
     * settle.
     */
    private static void tapTab(Fragment host, int tab) {
        pageTab(host.getView(), tab).performClick();
        TestSupport.idle(100);
    }

    private SPProfileFragment openAuthorFromFavourites() {
        View tile = list(favourites()).getChildAt(0);
        ((View) tile.findViewById(R.id.recipe_name_tv).getParent()).performClick();
        TestSupport.idle(100);
        return (SPProfileFragment) top(main);
    }

    /**
     * Returns the first child fragment of the profile of the given type, or fails the test with
     * the type's name if none is added yet.
     */
    private <T extends Fragment> T child(Class<T> type) {
        for (Fragment f : profile.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private Fragment recipePage(int tab) {
        return child(SPProfileRecipeFragment.class).getPageFragment(tab);
    }

    /**
     * Favourites is a direct child of the profile, not a page of the recipe pager.
     */
    private Fragment favourites() {
        return child(SPMyRecipeFragment.class);
    }

    private Fragment questionPage(int tab) {
        return child(SPProfileQuestionFragment.class).getPageFragment(tab);
    }

    /** Lays the list out at once, as the next frame would, so its scroll listener sees where it stands. */
    private static void layOut(AbsListView list) {
        // The list is measured to its current size with EXACTLY, so the layout pass moves its rows
        // without resizing it.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private static AbsListView list(Fragment page) {
        // Every page holds its list under this one id.
        return page.getView().findViewById(R.id.id_stickynavlayout_innerscrollview);
    }

    /** Rows shown on: mine, favourites, drafts, my questions, my answers. */
    private List<Integer> counts() {
        return Arrays.asList(list(recipePage(MINE)).getCount(), list(favourites()).getCount(), list(recipePage(DRAFTS)).getCount(),
                list(questionPage(0)).getCount(), list(questionPage(1)).getCount());
    }

    /** Each page shows only its empty view: mine, browsed, drafts, favourites, my questions, my answers. */
    private boolean emptyViewsShown() {
        // Each page's whole text must be exactly its single empty message, so any row or extra
        // text fails the match.
        return Arrays.asList(Arrays.asList("暂时没有菜谱"), Arrays.asList("暂时没有菜谱"), Arrays.asList("暂时没有草稿"),
                Arrays.asList("暂时没有收藏"), Arrays.asList("暂时没有问题"), Arrays.asList("暂时没有回答")).equals(Arrays.asList(
                TestSupport.texts(recipePage(MINE).getView()), TestSupport.texts(recipePage(BROWSED).getView()),
                TestSupport.texts(recipePage(DRAFTS).getView()), TestSupport.texts(favourites().getView()),
                TestSupport.texts(questionPage(0).getView()), TestSupport.texts(questionPage(1).getView())));
    }

    private static boolean loaded(Fragment... pages) {
        for (Fragment page : pages) {
            // A page counts as loaded when its loading layout no longer reports loading; all pages
            // passed must already have views.
            if (((SPFrameLayout4Loading) page.getView().findViewById(R.id.loading_layout)).isLoading()) {
                return false;
            }
        }
        return true;
    }

    private String text(int id) {
        return text(profile, id);
    }

    // ---- data, made through the API as the logged-in user ----

    private static long saveDraft(String name) {
        // The draft is saved as the current user, and the id in the reply is what the editor test
        // compares against.
        Map<String, Object> recipe = new HashMap<>();
        recipe.put("name", name);
        recipe.put("material", "面粉");
        recipe.put("steps", "和面");
        UploadRecipeModel reply = call((ApiCallback<UploadRecipeModel> cb) -> ApiClient.getInstance().saveDraft(recipe, cb));
        assertEquals("success", reply.msg);
        return reply.shipuid;
    }

    /** Favourites a recipe of another cook and returns it. */
    private static RecipeModel favouriteSomeonesRecipe() {
        // Callers run this before publishing anything, so the first hot recipe cannot belong to
        // the new account.
        RecipeModel recipe = call((ApiCallback<RecipeListModel> cb) -> ApiClient.getInstance().getHotRecipes(1, cb)).list.get(0);
        assertEquals("success", call((ApiCallback<BaseResponseModel> cb) ->
                ApiClient.getInstance().favRecipe(recipe.id, cb)).msg);
        return recipe;
    }
}
