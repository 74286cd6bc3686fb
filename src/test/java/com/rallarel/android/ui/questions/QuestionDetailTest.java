/*
 * Checks what a loaded question screen, its answer screen and that answer's comment screen show
 * and do, with every test starting from openAnsweredQuestion. That helper has one user ask through
 * the API and opens the question tab while the question is still unanswered. It then switches to a
 * second user who answers through the API, and only after that taps the card, so the question
 * screen loads with exactly one answer. The fields it fills (title, user ids, question id,
 * activity and fragment) are what later assertions and helpers read. Server state is read through
 * ApiClient with call(), and UI results are read through toasts and view texts.
 */
package com.rallarel.android.ui.questions;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.QuestionDetailModel;
import com.rallarel.android.ui.SPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * A question opened from the question tab (jobs #49, #51, #52), one of its answers (#53–#55) and
 * that answer's comments (#56–#58).
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionDetailTest extends TestSupport {

    private SPMainActivity main;
    private SPQuestionDetailFragment question;
    /**
     * Title and user ids written by openAnsweredQuestion; the ids are compared with the profiles
     * the avatars open.
     */
    private String title, askerId, answererId;
    private long questionId;

    @Test
    public void questionShowsItselfAndItsAnswers() {
        openAnsweredQuestion();
        View view = question.getView();

        assertEquals("问主", text(view, R.id.name_tv));
        assertEquals("锅要烧多热才下油？", text(view, R.id.content_tv));
        String time = text(view, R.id.time_tv);
        // The part before 发布 depends on the posting time, so it is copied from the view itself,
        // and only the rest is checked: one view from this single open.
        assertEquals(time.substring(0, time.indexOf("发布")) + "发布    1浏览", time);
        assertEquals(View.GONE, view.findViewById(R.id.tip_tv).getVisibility());
        // Position 2 holds the only answer in this list, the one posted in openAnsweredQuestion.
        View answer = row(refreshableList(question), 2);
        assertEquals("答主", text(answer, R.id.name_tv));
        assertEquals("冒青烟之前下油。", text(answer, R.id.answer_tv));
        assertEquals("0", text(answer, R.id.cheer_tv));
    }

    @Test
    public void followAfterLoginFollowsTheQuestion() {
        openAnsweredQuestion();
        // A new user logs in after the screen is open, so the follow is sent as neither asker nor
        // answerer, and the server's count goes from 0 to 1.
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
        assertEquals(askerId, profileShown(main, "问主"));
        // Popping the profile returns to the question screen before the next tap.
        main.getSupportFragmentManager().popBackStackImmediate();

        row(refreshableList(question), 2).findViewById(R.id.avatar_iv).performClick();
        assertEquals(answererId, profileShown(main, "答主"));
        main.getSupportFragmentManager().popBackStackImmediate();

        SPAnswerDetailFragment answer = openAnswer();
        // The answer screen's arguments must carry this question's id and title.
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
        // Logging in after the answer screen opened makes the likes come from a user who has not
        // liked yet.
        TestSupport.logInAsNewUser("点赞者");

        answer.findViewById(R.id.zan_btn_tv).performClick();
        TestSupport.await("the like", () -> "已点赞".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("点赞1", text(answer, R.id.zan_btn_tv));

        // A second like from the same user: the server's refusal text is shown and the count stays
        // at 1.
        answer.findViewById(R.id.zan_btn_tv).performClick();
        TestSupport.await("the second like", () -> "已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("点赞1", text(answer, R.id.zan_btn_tv));
    }

    @Test
    public void commentsListOldestFirst() {
        openAnsweredQuestion();
        long answerId = answerIdOnServer();
        // This first comment is posted while 答主 is still logged in from openAnsweredQuestion, so
        // row 0 shows 答主, and the later one comes from 评论者.
        comment(answerId, "先评论的");
        TestSupport.logInAsNewUser("评论者");
        comment(answerId, "后评论的");

        SPCommentFragment comments = openComments(openAnswer());
        ListView list = comments.getView().findViewById(R.id.list_view);
        // Comments load asynchronously, so the list size is awaited before the rows and the title
        // count are read.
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
        // The commenter's uid is kept so it can be matched with the profile the avatar opens.
        String commenterId = TestSupport.logInAsNewUser("评论者").uid;
        comment(answerIdOnServer(), "看着就香");

        SPCommentFragment comments = openComments(openAnswer());
        ListView list = comments.getView().findViewById(R.id.list_view);
        TestSupport.await("the comments", () -> list.getAdapter().getCount() == 1);
        row(list, 0).findViewById(R.id.avatar_iv).performClick();
        assertEquals(commenterId, profileShown(main, "评论者"));
    }

    @Test
    public void commentPostedByButtonAndByKeyboardSendRaisesTheCount() {
        openAnsweredQuestion();
        TestSupport.logInAsNewUser("评论者");
        SPCommentFragment comments = openComments(openAnswer());
        ListView list = comments.getView().findViewById(R.id.list_view);
        EditText input = comments.getView().findViewById(R.id.edit_text);
        // The title reads 0个评论 before anything is posted.
        assertEquals("0个评论", title(comments));

        input.setText("火候很关键");
        comments.getView().findViewById(R.id.send_btn).performClick();
        TestSupport.await("the first comment", () -> list.getAdapter().getCount() == 1);
        assertEquals("评论发表成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1个评论", title(comments));
        // A successful send also empties the input box.
        assertEquals("", input.getText().toString());

        input.setText("学到了");
        // The keyboard's send action posts the comment the same way the button does and raises the
        // title to 2个评论.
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
        questionId = ask(title, "锅要烧多热才下油？");

        main = startMain();
        showTab(main, SPMainActivity.QUESTION_TAB);
        View card = main.findViewById(R.id.tab_4).findViewById(R.id.pending_q1);
        // Waiting for the card here means the tab loaded before the answer existed; the same card
        // is tapped later to open the question.
        TestSupport.await("the question tab", () -> title.equals(text(card, R.id.title_tv)));

        answererId = TestSupport.logInAsNewUser("答主").uid;
        // answer() posts as 答主, the user now logged in.
        answer(questionId, "冒青烟之前下油。");

        card.performClick();
        question = top(main, SPQuestionDetailFragment.class);
        // The screen counts as ready once its list holds one answer; the title check then confirms
        // it is this run's question.
        TestSupport.await("the question", () -> rowCount(refreshableList(question)) == 1);
        assertEquals(title, text(question.getView(), R.id.title_tv));
    }

    /** Taps the question's answer row: the answer's screen, loaded. */
    private SPAnswerDetailFragment openAnswer() {
        clickRow(refreshableList(question), 2);
        SPAnswerDetailFragment answer = top(main, SPAnswerDetailFragment.class);
        // The wait ends once the like button's text begins with 点赞, which these tests take as the
        // answer having loaded.
        TestSupport.await("the answer", () -> text(answer.getView(), R.id.zan_btn_tv).startsWith("点赞"));
        return answer;
    }

    /** Taps the answer's comment button: the comments screen. */
    private SPCommentFragment openComments(SPAnswerDetailFragment answer) {
        answer.getView().findViewById(R.id.comment_btn_tv).performClick();
        return top(main, SPCommentFragment.class);
    }

    private long answerIdOnServer() {
        QuestionDetailModel detail = call(cb -> ApiClient.getInstance().getQuestionDetail(questionId, cb));
        // openAnsweredQuestion posts exactly one answer, so the first entry of answerList is that
        // answer.
        return detail.answerList.get(0).answerId;
    }

    private void comment(long answerId, String text) {
        BaseResponseModel posted = call(cb -> ApiClient.getInstance().postComment(questionId, answerId, text, cb));
        // Fails the test at once if the server did not accept the comment, before any screen is
        // checked.
        assertEquals("success", posted.msg);
    }

    /** The comments screen's title (the title view's texts: back button, then title). */
    private static String title(SPCommentFragment comments) {
        // Only the first text ending in 个评论 is returned, so the back button's text is passed over;
        // an empty string comes back when no text matches.
        for (String text : TestSupport.texts(comments.getView().findViewById(R.id.title_view))) {
            if (text.endsWith("个评论")) {
                return text;
            }
        }
        return "";
    }
}
