package com.rallarel.android.ui.questions;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.QuestionDetailModel;
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A question opened from the question tab (jobs #49, #51, #52), one of its answers (#53–#55) and
 * that answer's comments (#56–#58).
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionDetailTest {

    private SPMainActivity main;
    private SPQuestionDetailFragment question;
    private String title, askerId, answererId;
    private long questionId;

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void clearPrefs() {
        TestSupport.clearPrefs();
    }

    @Test
    public void questionShowsItselfAndItsAnswers() {
        openAnsweredQuestion();
        View view = question.getView();

        assertEquals("问主", text(view, R.id.name_tv));
        assertEquals("锅要烧多热才下油？", text(view, R.id.content_tv));
        String time = text(view, R.id.time_tv);
        assertEquals(time.substring(0, time.indexOf("发布")) + "发布    1浏览", time);
        assertEquals(View.GONE, view.findViewById(R.id.tip_tv).getVisibility());
        View answer = row(answerRows(), 2);
        assertEquals("答主", text(answer, R.id.name_tv));
        assertEquals("冒青烟之前下油。", text(answer, R.id.answer_tv));
        assertEquals("0", text(answer, R.id.cheer_tv));
    }

    @Test
    public void followAfterLoginFollowsTheQuestion() {
        openAnsweredQuestion();
        TestSupport.logInAsNewUser("关注者");

        question.getView().findViewById(R.id.follow_btn).performClick();
        TestSupport.await("the follow", () -> "已关注".equals(ShadowToast.getTextOfLatestToast()));
        QuestionDetailModel detail = call(cb -> ApiClient.getInstance().getQuestionDetail(questionId, cb));
        assertEquals(1, detail.question.guanzhuCount);
    }

    @Test
    public void tapsOpenTheAnswerTheAskerAndTheAnswerer() {
        openAnsweredQuestion();

        question.getView().findViewById(R.id.avatar_iv).performClick();
        assertEquals(askerId, profileShown("问主"));
        main.getSupportFragmentManager().popBackStackImmediate();

        row(answerRows(), 2).findViewById(R.id.avatar_iv).performClick();
        assertEquals(answererId, profileShown("答主"));
        main.getSupportFragmentManager().popBackStackImmediate();

        SPAnswerDetailFragment answer = openAnswer();
        assertEquals(questionId, answer.getArguments().getLong("qid"));
        assertEquals(title, answer.getArguments().getString("title"));
    }

    @Test
    public void answerShowsWithItsCounts() {
        openAnsweredQuestion();
        View answer = openAnswer().getView();

        assertEquals(title, text(answer, R.id.title_tv));
        assertEquals("答主", text(answer, R.id.name_tv));
        assertEquals("冒青烟之前下油。", text(answer, R.id.content_tv));
        String time = text(answer, R.id.time_tv);
        assertEquals(time.substring(0, time.indexOf("发布")) + "发布    1浏览", time);
        assertEquals("评论0", text(answer, R.id.comment_btn_tv));
        assertEquals("点赞0", text(answer, R.id.zan_btn_tv));
    }

    @Test
    public void likeAfterLoginCountsOnceAndASecondLikeShowsTheServersAnswer() {
        openAnsweredQuestion();
        View answer = openAnswer().getView();
        TestSupport.logInAsNewUser("点赞者");

        answer.findViewById(R.id.zan_btn_tv).performClick();
        TestSupport.await("the like", () -> "已点赞".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("点赞1", text(answer, R.id.zan_btn_tv));

        answer.findViewById(R.id.zan_btn_tv).performClick();
        TestSupport.await("the second like", () -> "已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("点赞1", text(answer, R.id.zan_btn_tv));
    }

    @Test
    public void commentsListOldestFirst() {
        openAnsweredQuestion();
        long answerId = answerIdOnServer();
        comment(answerId, "先评论的");
        TestSupport.logInAsNewUser("评论者");
        comment(answerId, "后评论的");

        SPCommentFragment comments = openComments(openAnswer());
        ListView list = comments.getView().findViewById(R.id.list_view);
        TestSupport.await("the comments", () -> list.getAdapter().getCount() == 2);
        assertEquals("2个评论", title(comments));
        assertEquals("答主", text(row(list, 0), R.id.name_tv));
        assertEquals("先评论的", text(row(list, 0), R.id.content_tv));
        assertEquals("评论者", text(row(list, 1), R.id.name_tv));
        assertEquals("后评论的", text(row(list, 1), R.id.content_tv));
    }

    @Test
    public void commenterAvatarOpensTheCommenter() {
        openAnsweredQuestion();
        String commenterId = TestSupport.logInAsNewUser("评论者").uid;
        comment(answerIdOnServer(), "看着就香");

        SPCommentFragment comments = openComments(openAnswer());
        ListView list = comments.getView().findViewById(R.id.list_view);
        TestSupport.await("the comments", () -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.avatar_iv).performClick();
        assertEquals(commenterId, profileShown("评论者"));
    }

    @Test
    public void commentPostedByButtonAndByKeyboardSendRaisesTheCount() {
        openAnsweredQuestion();
        TestSupport.logInAsNewUser("评论者");
        SPCommentFragment comments = openComments(openAnswer());
        ListView list = comments.getView().findViewById(R.id.list_view);
        EditText input = comments.getView().findViewById(R.id.edit_text);
        assertEquals("0个评论", title(comments));

        input.setText("火候很关键");
        comments.getView().findViewById(R.id.send_btn).performClick();
        TestSupport.await("the first comment", () -> list.getAdapter().getCount() == 1);
        assertEquals("评论发表成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1个评论", title(comments));
        assertEquals("", input.getText().toString());

        input.setText("学到了");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestSupport.await("the second comment", () -> list.getAdapter().getCount() == 2);
        assertEquals("2个评论", title(comments));
        assertEquals("学到了", text(row(list, 1), R.id.content_tv));
    }

    // ---- helpers ----

    /**
     * 问主 asks a new question; with the question tab open, 答主 answers it; then the question's
     * card is tapped: its screen, loaded. 答主 stays logged in.
     */
    private void openAnsweredQuestion() {
        askerId = TestSupport.logInAsNewUser("问主").uid;
        title = "炒菜油温怎么判断？" + System.nanoTime();
        BaseResponseModel asked = call(cb -> ApiClient.getInstance().askQuestion(title, "锅要烧多热才下油？", cb));
        assertEquals("success", asked.msg);
        QuestionIndexModel mine = call(cb -> ApiClient.getInstance().getMyQuestions(askerId, 1, cb));
        questionId = mine.questions.get(0).id;

        main = Robolectric.buildActivity(SPMainActivity.class).setup().get();
        // Robolectric's TabHost keeps the tab indicators out of the TabWidget, so the tab's
        // click listener is never attached: call what it calls
        main.switchTab(SPMainActivity.QUESTION_TAB);
        View card = main.findViewById(R.id.tab_4).findViewById(R.id.pending_q1);
        TestSupport.await("the question tab", () -> title.equals(text(card, R.id.title_tv)));

        answererId = TestSupport.logInAsNewUser("答主").uid;
        BaseResponseModel answered = call(cb -> ApiClient.getInstance().answerQuestion(questionId, "冒青烟之前下油。", new ArrayList<>(), cb));
        assertEquals("success", answered.msg);

        card.performClick();
        question = shown(SPQuestionDetailFragment.class);
        TestSupport.await("the question", () -> adapterCount(answerRows()) == 1);
        assertEquals(title, text(question.getView(), R.id.title_tv));
    }

    /** Taps the question's answer row: the answer's screen, loaded. */
    private SPAnswerDetailFragment openAnswer() {
        clickRow(answerRows(), 2);
        SPAnswerDetailFragment answer = shown(SPAnswerDetailFragment.class);
        TestSupport.await("the answer", () -> text(answer.getView(), R.id.zan_btn_tv).startsWith("点赞"));
        return answer;
    }

    /** Taps the answer's comment button: the comments screen. */
    private SPCommentFragment openComments(SPAnswerDetailFragment answer) {
        answer.getView().findViewById(R.id.comment_btn_tv).performClick();
        return shown(SPCommentFragment.class);
    }

    private long answerIdOnServer() {
        QuestionDetailModel detail = call(cb -> ApiClient.getInstance().getQuestionDetail(questionId, cb));
        return detail.answerList.get(0).answerId;
    }

    private void comment(long answerId, String text) {
        BaseResponseModel posted = call(cb -> ApiClient.getInstance().postComment(questionId, answerId, text, cb));
        assertEquals("success", posted.msg);
    }

    private ListView answerRows() {
        return ((PullToRefreshListView) question.getView().findViewById(R.id.list_view)).getRefreshableView();
    }

    /** The comments screen's title (the title view's texts: back button, then title). */
    private static String title(SPCommentFragment comments) {
        for (String text : TestSupport.texts(comments.getView().findViewById(R.id.title_view))) {
            if (text.endsWith("个评论")) {
                return text;
            }
        }
        return "";
    }

    /** The profile screen that opened, once it shows the user's name: the uid it was opened for. */
    private String profileShown(String name) {
        SPProfileFragment profile = shown(SPProfileFragment.class);
        TestSupport.await("the profile of " + name, () -> name.equals(text(profile.getView(), R.id.name_tv)));
        return profile.getArguments().getString("uid");
    }

    private <T extends Fragment> T shown(Class<T> type) {
        return shown(main, type);
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        TestSupport.idle(10);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(type.getName());
        assertNotNull(type.getSimpleName() + " is not shown", fragment);
        return type.cast(fragment);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row view at a list position, laid out. */
    private static View row(ListView list, int position) {
        TestSupport.idle(50);
        if (position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            TestSupport.idle(50);
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    private static int adapterCount(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Calls the server and waits for the reply. */
    @SuppressWarnings("unchecked")
    private static <T> T call(Consumer<ApiCallback<T>> request) {
        Object[] reply = new Object[1];
        request.accept(new ApiCallback<T>(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onSuccess(T result) {
                reply[0] = result;
            }

            @Override
            protected void onFailure(String code, String msg) {
                reply[0] = new AssertionError(code + " " + msg);
            }
        });
        TestSupport.await("the server's reply", () -> reply[0] != null);
        if (reply[0] instanceof AssertionError) {
            throw (AssertionError) reply[0];
        }
        return (T) reply[0];
    }
}
