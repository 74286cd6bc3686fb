/*
 * Exercises the main activity's question tab: its pending and hot cards, the two full lists they
 * open, the search button and the ask editor. Each test makes its own data through ask() and
 * answer() with nanoTime-suffixed titles. It then compares the screens with what ApiClient returns
 * for the same request, so expected values come from the server instead of fixed text.
 * openQuestionTab is the shared entry point: it starts the main activity, selects the tab and
 * waits until the first hot card is visible. List checks read rows after the header views and
 * compare whole pages of titles with pendingTitles and hotTitles.
 */
package com.rallarel.android.ui.questions;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.searches.SPSearchFragment;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;
import com.rallarel.android.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The question tab (jobs #39–#44), its two lists (#42, #45–#48) and its ask screen (#61), from
 * SPMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionTabTest extends TestSupport {

    @Test
    public void tabShowsPendingAndHotQuestions() {
        TestSupport.logInAsNewUser("汤圆爱好者");
        String title = "汤圆怎么煮不破皮？" + System.nanoTime();
        ask(title, "");
        // The index is fetched after asking, so its newest pending question is the one just asked,
        // and its time string is what pending_q1 must show.
        QuestionIndexModel index = call(cb -> ApiClient.getInstance().getQuestionIndex(cb));

        SPMainActivity main = openQuestionTab();

        View pending = tab(main).findViewById(R.id.pending_q1);
        assertEquals(title, text(pending, R.id.title_tv));
        assertEquals("汤圆爱好者", text(pending, R.id.name_tv));
        assertEquals(index.zeroQuestions.get(0).time, text(pending, R.id.time_tv));
        // The top hot question can belong to any user, so every hot-card field is compared with
        // the server's copy.
        QuestionModel top = index.hotQuestions.get(0);
        View hot = tab(main).findViewById(R.id.hot_q1);
        assertEquals(top.title, text(hot, R.id.question_tv));
        assertEquals("回答数 " + top.answerCount, text(hot, R.id.answer_count_tv));
        assertEquals(View.VISIBLE, hot.findViewById(R.id.answer_layout).getVisibility());
        assertEquals(top.lastAnswerUserName, text(hot, R.id.name_tv));
        assertEquals(top.lastAnswer, text(hot, R.id.answer_tv));
        // lastAnswerZan is a number; + "" turns it into the text the view holds.
        assertEquals(top.lastAnswerZan + "", text(hot, R.id.cheer_tv));
    }

    @Test
    public void reloadWithFewerPendingQuestionsHidesTheCardsLeftOver() {
        TestSupport.logInAsNewUser("清空待答者");
        // Four questions fill the four pending cards, so pending_q4 starts visible.
        for (int i = 0; i < 4; i++) {
            ask("待答的问题？" + System.nanoTime(), "");
        }
        SPMainActivity main = openQuestionTab();
        assertEquals(View.VISIBLE, tab(main).findViewById(R.id.pending_q4).getVisibility());

        // every question gets an answer, then two new ones wait for one
        for (List<QuestionModel> pending; !(pending = call((ApiCallback<QuestionIndexModel> cb) ->
                ApiClient.getInstance().getQuestionIndex(cb)).zeroQuestions).isEmpty(); ) {
            // The outer loop refetches the index after each round and stops only when it lists no
            // pending question. call's lambda parameter type is written out because zeroQuestions
            // is read straight off the result, so no assignment is there for the type to be
            // inferred from.
            for (QuestionModel question : pending) {
                answer(question.id, "答上了");
            }
        }
        // The two new questions are asked after the drain, second one last, so the reload must
        // show second on pending_q1 and first on pending_q2.
        String first = "新的待答？" + System.nanoTime(), second = "又一个待答？" + System.nanoTime();
        ask(first, "");
        ask(second, "");
        // The tab's fragment, found by its tag, is handed 1005 and RESULT_OK directly, which makes
        // it reload.
        main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.QUESTION_TAB)
                .onActivityResult(1005, Activity.RESULT_OK, null);
        TestSupport.await("the reloaded tab", () -> second.equals(text(tab(main).findViewById(R.id.pending_q1), R.id.title_tv)));
        assertEquals(first, text(tab(main).findViewById(R.id.pending_q2), R.id.title_tv));
        // With only two pending questions, the leftover cards 3 and 4 must be hidden rather than
        // keep their earlier content.
        assertEquals(View.GONE, tab(main).findViewById(R.id.pending_q3).getVisibility());
        assertEquals(View.GONE, tab(main).findViewById(R.id.pending_q4).getVisibility());
    }

    @Test
    public void tappingAQuestionCardOpensTheQuestion() {
        SPMainActivity main = openQuestionTab();
        // The hot card shows its title in question_tv and the pending card in title_tv, hence the
        // choice on the next line.
        for (int card : new int[]{R.id.pending_q1, R.id.hot_q1}) {
            String title = text(tab(main).findViewById(card), card == R.id.hot_q1 ? R.id.question_tv : R.id.title_tv);
            tab(main).findViewById(card).performClick();
            SPQuestionDetailFragment detail = top(main, SPQuestionDetailFragment.class);
            TestSupport.await("the question " + title,
                    () -> title.equals(text(detail.getView(), R.id.title_tv)));
            // Pops back to the tab before the next card is tapped.
            main.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void tappingAvatarsOpensTheAskerAndTheAnswerer() {
        String asker = TestSupport.logInAsNewUser("头像提问者").uid;
        ask("头像能点开吗？" + System.nanoTime(), "");
        QuestionIndexModel index = call(cb -> ApiClient.getInstance().getQuestionIndex(cb));
        // The first hot question's last answerer is whoever the server reports, so the expected id
        // and name come from the index.
        QuestionModel top = index.hotQuestions.get(0);
        SPMainActivity main = openQuestionTab();

        tab(main).findViewById(R.id.pending_q1).findViewById(R.id.avatar_iv).performClick();
        assertEquals(asker, profileShown(main, "头像提问者"));
        main.getSupportFragmentManager().popBackStackImmediate();

        tab(main).findViewById(R.id.hot_q1).findViewById(R.id.avatar_iv).performClick();
        // lastAnswerUserId is numeric; + "" makes it comparable with the id string from
        // profileShown.
        assertEquals(top.lastAnswerUserId + "", profileShown(main, top.lastAnswerUserName));
    }

    @Test
    public void searchButtonOpensTheQuestionSearch() {
        SPMainActivity main = openQuestionTab();
        tap(tab(main), "搜索");

        View search = top(main, SPSearchFragment.class).getView();
        // The search opens on its pager's second page, index 1, with the question-search hint.
        assertEquals(1, ((ViewPager) search.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("搜索问题", ((EditText) search.findViewById(R.id.edit_search)).getHint().toString());
    }

    @Test
    public void pendingListShowsRefreshesAndLoadsMore() {
        TestSupport.logInAsNewUser("连环提问者");
        // 21 questions are more than one page, since loading page 2 later has to take the list
        // past 20 rows.
        for (int i = 1; i <= 21; i++) {
            ask("第" + i + "个问题？" + System.nanoTime(), "");
        }
        SPMainActivity main = openQuestionTab();
        tab(main).findViewById(R.id.more_question_btn).performClick();
        SPQuestionListFragment list = top(main, SPQuestionListFragment.class);
        PullToRefreshListView listView = list.getView().findViewById(R.id.list_view);
        ListView rows = listView.getRefreshableView();
        TestSupport.await("page 1", () -> rowCount(rows) > 0);
        // 等你回答 among the screen's texts identifies the pending list.
        assertTrue(TestSupport.texts(list.getView()).contains("等你回答"));
        assertEquals(pendingTitles(1), titles(rows));
        // Position 1 is the first question row after the list's header; being the newest, it is
        // the 21st question asked.
        QuestionModel newest = (QuestionModel) rows.getItemAtPosition(1);
        assertTrue(newest.title.startsWith("第21个问题？"));
        View row = row(rows, 1);
        assertEquals(newest.title, text(row, R.id.title_tv));
        assertEquals("连环提问者", text(row, R.id.name_tv));
        assertEquals(newest.time, text(row, R.id.time_tv));

        // a pull that fails closes its indicator; the next pull: page 1 again, with the question asked meanwhile on top
        offline(() -> pullDown(listView));
        // After the offline pull fails, a new question is asked so the next pull can be told apart
        // from the old page: it must put latest at position 1.
        String latest = "刚问的问题？" + System.nanoTime();
        ask(latest, "");
        pullDown(listView);
        TestSupport.await("the refreshed page", () -> latest.equals(((QuestionModel) rows.getItemAtPosition(1)).title));
        List<String> page1 = pendingTitles(1);
        // page1 is the server's current page, including latest, and is the base for the page-2
        // check.
        assertEquals(page1, titles(rows));

        // scroll to the end: page 2 is appended
        rows.setSelection(rowCount(rows));
        // Selecting past the last row counts as reaching the end; idle(100) lets the list react
        // before the wait for more than 20 rows.
        TestSupport.idle(100);
        TestSupport.await("page 2", () -> rowCount(rows) > 20);
        // Page 2 appended to page 1 gives the full expected order after loading more.
        page1.addAll(pendingTitles(2));
        assertEquals(page1, titles(rows));
    }

    @Test
    public void pendingListRowOpensTheQuestionAndAvatarTheAsker() {
        String asker = TestSupport.logInAsNewUser("列表提问者").uid;
        String title = "列表里的问题？" + System.nanoTime();
        ask(title, "");
        SPMainActivity main = openQuestionTab();
        tab(main).findViewById(R.id.more_question_btn).performClick();
        ListView rows = refreshableList(top(main, SPQuestionListFragment.class));
        TestSupport.await("the list", () -> rowCount(rows) > 0);

        row(rows, 1).findViewById(R.id.avatar_iv).performClick();
        assertEquals(asker, profileShown(main, "列表提问者"));
        main.getSupportFragmentManager().popBackStackImmediate();

        clickRow(rows, 1);
        SPQuestionDetailFragment detail = top(main, SPQuestionDetailFragment.class);
        TestSupport.await("the question", () -> title.equals(text(detail.getView(), R.id.title_tv)));
    }

    @Test
    public void hotListShowsRefreshesAndLoadsMore() {
        TestSupport.logInAsNewUser("热心答主");
        // three pages at least
        for (int i = 1; i <= 41; i++) {
            // Each of the 41 questions gets one answer from this user, so it can appear among the
            // hot questions.
            answered("热门第" + i + "问？" + System.nanoTime(), 1);
        }
        SPMainActivity main = openQuestionTab();
        tab(main).findViewById(R.id.more_hot_btn).performClick();
        SPAnswerListFragment list = top(main, SPAnswerListFragment.class);
        PullToRefreshListView listView = list.getView().findViewById(R.id.list_view);
        ListView rows = listView.getRefreshableView();
        TestSupport.await("page 1", () -> rowCount(rows) > 0);
        // 热门问题 among the screen's texts identifies the hot list.
        assertTrue(TestSupport.texts(list.getView()).contains("热门问题"));
        assertEquals(hotTitles(1), titles(rows));
        QuestionModel first = (QuestionModel) rows.getItemAtPosition(1);
        View row = row(rows, 1);
        assertEquals(first.title, text(row, R.id.question_tv));
        assertEquals("回答数 " + first.answerCount, text(row, R.id.answer_count_tv));
        assertEquals(first.lastAnswer, text(row, R.id.answer_tv));
        assertEquals(first.lastAnswerUserName, text(row, R.id.name_tv));

        // pull down: page 1 again, now with a question answered twice meanwhile
        String latest = answered("刚答的问题？" + System.nanoTime(), 2);
        // latest has two answers, more than any other question created here; the wait only needs
        // it somewhere in the refreshed rows, not on top.
        pullDown(listView);
        TestSupport.await("the refreshed page", () -> titles(rows).contains(latest));
        List<String> page1 = hotTitles(1);
        assertEquals(page1, titles(rows));

        // a pull-down that fails keeps the rows; scrolling to the end then appends page 2
        offline(() -> pullDown(listView));
        // The failed pull leaves the refreshed rows in place, so page 2 is appended after them and
        // the expected list is page1 plus the server's page 2.
        rows.setSelection(rowCount(rows));
        TestSupport.idle(100);
        TestSupport.await("page 2", () -> rowCount(rows) > 20);
        page1.addAll(hotTitles(2));
        assertEquals(page1, titles(rows));

        // scrolling on reaches the server's last page
        int pages = call((ApiCallback<QuestionIndexModel> cb) -> ApiClient.getInstance().getHotQuestions(1, cb)).totalPages;
        // totalPages from page 1 of the hot questions bounds the loop, and every further scroll
        // must add rows until the server's last page.
        for (int p = 3; p <= pages; p++) {
            // shown is read before scrolling, so the wait requires the row count to grow past it.
            int shown = rowCount(rows);
            rows.setSelection(shown);
            TestSupport.idle(100);
            TestSupport.await("page " + p, () -> rowCount(rows) > shown);
        }
    }

    @Test
    public void hotListRowOpensTheQuestionAndAvatarTheLastAnswerer() {
        TestSupport.logInAsNewUser("热门答主");
        answered("答过的问题？" + System.nanoTime(), 1);
        SPMainActivity main = openQuestionTab();
        tab(main).findViewById(R.id.more_hot_btn).performClick();
        ListView rows = refreshableList(top(main, SPAnswerListFragment.class));
        TestSupport.await("the list", () -> rowCount(rows) > 0);
        // The first row's question supplies the expected answerer id and name, and the title the
        // question screen must show.
        QuestionModel first = (QuestionModel) rows.getItemAtPosition(1);

        row(rows, 1).findViewById(R.id.avatar_iv).performClick();
        assertEquals(first.lastAnswerUserId + "", profileShown(main, first.lastAnswerUserName));
        main.getSupportFragmentManager().popBackStackImmediate();

        clickRow(rows, 1);
        SPQuestionDetailFragment detail = top(main, SPQuestionDetailFragment.class);
        TestSupport.await("the question", () -> first.title.equals(text(detail.getView(), R.id.title_tv)));
    }

    @Test
    public void askAfterLoginPostsTheQuestionAndReloadsTheTab() {
        TestSupport.logInAsNewUser("好奇宝宝");
        SPMainActivity main = openQuestionTab();
        tap(tab(main), "提问");
        // 提问 opens the ask editor as a separate activity, which follow returns.
        SPCommonActivity editorScreen = TestSupport.follow(main, SPCommonActivity.class);
        SPAskQuestionFragment editor = top(editorScreen, SPAskQuestionFragment.class);

        String title = "腌肉放多少盐？" + System.nanoTime();
        // The title goes into page 0; tapTab then switches to the 描述 page before page 1's box is
        // filled.
        askPage(editor, 0).setText(title);
        tapTab(editor, "描述");
        askPage(editor, 1).setText("五斤五花肉");
        tap(editor.getView(), "提交");
        // After 问题发表成功 appears, idle(1500) lets time pass before the editor is checked for
        // finishing with RESULT_OK.
        TestSupport.await("the question to be posted", () -> "问题发表成功".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idle(1500);
        assertTrue(editorScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editorScreen).getResultCode());

        // The result is handed straight to the tab fragment, which reloads, and the new question
        // must then lead the pending cards.
        main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.QUESTION_TAB)
                .onActivityResult(1005, Activity.RESULT_OK, null);
        TestSupport.await("the reloaded tab", () -> title.equals(text(tab(main).findViewById(R.id.pending_q1), R.id.title_tv)));
        String uid = PreferenceHelper.getInstance().getString("uid");
        // The description is checked on the server: the newest entry on page 1 of this user's
        // questions must carry it as content.
        QuestionIndexModel mine = call(cb -> ApiClient.getInstance().getMyQuestions(uid, 1, cb));
        assertEquals("五斤五花肉", mine.questions.get(0).content);
    }

    @Test
    public void leavingTheAskScreenBeforeItClosesKeepsTheApp() {
        TestSupport.logInAsNewUser("急着问");
        SPMainActivity main = openQuestionTab();
        tap(tab(main), "提问");
        SPCommonActivity editorScreen = TestSupport.follow(main, SPCommonActivity.class);
        askPage(top(editorScreen, SPAskQuestionFragment.class), 0).setText("急问" + System.nanoTime());
        tap(editorScreen.getWindow().getDecorView(), "提交");
        TestSupport.await("the question to be posted", () -> "问题发表成功".equals(ShadowToast.getTextOfLatestToast()));
        leave(editorScreen);
        TestSupport.idle(1600);
    }

    /** "审核" replies can't be had from the server; its refusals are shown and keep the screen. */
    @Test
    public void askRefusesAnEmptyTitle() {
        TestSupport.logInAsNewUser("手快的人");
        SPMainActivity main = openQuestionTab();
        tap(tab(main), "提问");
        SPCommonActivity editorScreen = TestSupport.follow(main, SPCommonActivity.class);
        SPAskQuestionFragment editor = top(editorScreen, SPAskQuestionFragment.class);

        // With nothing typed the screen refuses at once, so the toast is read without waiting.
        tap(editor.getView(), "提交");
        assertEquals("问题标题不能为空", ShadowToast.getTextOfLatestToast());

        // spaces pass the screen's check; the server refuses them with its own message
        askPage(editor, 0).setText("   ");
        tap(editor.getView(), "提交");
        // Spaces reach the server, whose refusal arrives later and has to be awaited.
        TestSupport.await("the server's refusal", () -> "标题不能为空".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idle(1500);
        // The post failed, so after idle(1500) the editor must still be open.
        assertFalse(editorScreen.isFinishing());
    }

    // ---- helpers ----

    /** The text box of the ask screen's page (0 title, 1 description). */
    private static EditText askPage(SPAskQuestionFragment editor, int type) {
        // idle(10) first gives the editor's page fragments time to be attached before they are
        // searched.
        TestSupport.idle(10);
        for (Fragment page : editor.getChildFragmentManager().getFragments()) {
            // Null entries in the fragment list are skipped, and each page is told apart by its
            // type argument.
            if (page != null && page.getArguments().getInt("type") == type) {
                return page.getView().findViewById(R.id.et_content);
            }
        }
        throw new AssertionError("no page " + type);
    }

    private static void tapTab(SPAskQuestionFragment editor, String label) {
        // The indicator's first child holds one TextView per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) editor.getView().findViewById(R.id.page_indicator)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // contentEquals compares the label with the tab's CharSequence text without converting
            // it to a String.
            if (label.contentEquals(((TextView) tabs.getChildAt(i)).getText())) {
                tabs.getChildAt(i).performClick();
                TestSupport.idle(500);
                // After a 500 ms idle, the pager must have moved to the tapped tab's index.
                assertEquals(i, ((ViewPager) editor.getView().findViewById(R.id.view_pager)).getCurrentItem());
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** Main screen with the question tab chosen and loaded. */
    private static SPMainActivity openQuestionTab() {
        SPMainActivity main = startMain();
        showTab(main, SPMainActivity.QUESTION_TAB);
        // The first hot card becoming visible is taken as the tab having loaded.
        TestSupport.await("the question tab", () -> tab(main).findViewById(R.id.hot_q1).getVisibility() == View.VISIBLE);
        return main;
    }

    private static View tab(SPMainActivity main) {
        return main.findViewById(R.id.tab_4);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Starts after the header views and reads rowCount entries, so header positions never
        // reach the QuestionModel cast.
        for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + rowCount(list); i++) {
            titles.add(((QuestionModel) list.getItemAtPosition(i)).title);
        }
        return titles;
    }

    /** Asks a question and answers it as the logged-in user; returns the title. */
    private static String answered(String title, int answers) {
        long qid = ask(title, "");
        // answers is how many times the current user answers the question: 1 or 2 in these tests.
        for (int i = 1; i <= answers; i++) {
            answer(qid, "我来回答：" + title);
        }
        return title;
    }

    /** The titles of a page of unanswered questions, as the server has them. */
    private static List<String> pendingTitles(int page) {
        // The server's copy of a pending page, used as the expected order of the list's rows.
        QuestionIndexModel pending = call(cb -> ApiClient.getInstance().getZeroQuestions(page, cb));
        List<String> titles = new ArrayList<>();
        for (QuestionModel question : pending.zeroQuestions) {
            titles.add(question.title);
        }
        return titles;
    }

    /** The titles of a page of hot questions, as the server has them. */
    private static List<String> hotTitles(int page) {
        // The server's copy of a hot page; hotListShowsRefreshesAndLoadsMore compares its rows
        // with it page by page.
        QuestionIndexModel hot = call(cb -> ApiClient.getInstance().getHotQuestions(page, cb));
        List<String> titles = new ArrayList<>();
        for (QuestionModel question : hot.hotQuestions) {
            titles.add(question.title);
        }
        return titles;
    }
}
