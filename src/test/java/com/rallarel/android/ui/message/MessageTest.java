/*
 * Robolectric tests that create data through the API client and then walk from the profile tab's
 * message button into each list of the message hub, checking the rows shown and where tapping them
 * leads. Each test logs in a fresh account and makes the other side's data under a second account
 * before the list is opened, so the first load already holds that data. openMessageList starts the
 * activity and stores it in main, which the assertions read through top(main). The first data row
 * of every list sits at child index and item position 1, which is why rows are read from there.
 */
package com.rallarel.android.ui.message;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.CommonListModel;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.models.api.model.MessageModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.questions.SPQuestionDetailFragment;
import com.rallarel.android.ui.tabs.SPProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The message hub of the own profile and its lists (jobs.md #63, #80–#86), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest extends TestSupport {

    /**
     * Set only by openMessageList, so each test must open a list before it reads top(main).
     */
    private SPMainActivity main;

    @Test
    public void notesShowTheNotesSentToMe() {
        LoginResponseModel me = TestSupport.logInAsNewUser("收纸条的人");
        // The note is written by a second account, so the logged-in account is its receiver;
        // asAnotherUser also returns that account's login, which the next test uses.
        asAnotherUser("写纸条的人", () -> sendNote(me.uid, "周末一起做饭？"));
        ListView list = openMessageList(R.id.note_layout);
        TestSupport.await("notes", () -> rowCount(list) == 1);
        // The first text in the top fragment's view is checked as the title of the opened list.
        assertEquals("小纸条", TestSupport.texts(top(main).getView()).get(0));
        // With rowCount at 1, child 1 is the only data row, and its first text is the sender's
        // name.
        List<String> row = TestSupport.texts(list.getChildAt(1));
        assertEquals("写纸条的人", row.get(0));
        assertTrue(row.toString(), row.contains("周末一起做饭？"));
    }

    @Test
    public void aNoteIsSentFromTheSendersProfile() {
        LoginResponseModel me = TestSupport.logInAsNewUser("回纸条的人");
        LoginResponseModel other = asAnotherUser("先写纸条的人", () -> sendNote(me.uid, "你好"));
        ListView list = openMessageList(R.id.note_layout);
        TestSupport.await("notes", () -> rowCount(list) == 1);

        // The avatar in the row opens the author's profile, and the uid argument proves it is the
        // other account and not the logged-in one.
        list.getChildAt(1).findViewById(R.id.avatar_iv).performClick();
        TestSupport.idle(100);
        SPProfileFragment sender = (SPProfileFragment) top(main);
        assertEquals(other.uid, sender.getArguments().getString("uid"));
        sender.getView().findViewById(R.id.send_tv).performClick();
        TestSupport.idle(100);
        Fragment editor = top(main);
        assertTrue(editor instanceof SPSendNoteFragment);
        ((EditText) editor.getView().findViewById(R.id.et_feedback)).setText("你好呀，回你一张");
        tap(editor.getView(), "提交");
        // Once the success toast shows, the 1600 ms idle gives the editor time to close on its
        // own, after which the sender's profile must be on top again.
        TestSupport.await("sent", () -> "纸条发送成功".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idle(1600);
        assertEquals(sender, top(main));

        // The reply is checked from the receiver's side: the newest entry of the list this call
        // returns must be the reply, and its author must be the logged-in account.
        asUser(other, () -> {
            List<MessageModel> notes = call((ApiCallback<CommonListModel> cb) -> ApiClient.getInstance().getMessageList(2, 1, cb)).message;
            assertEquals("你好呀，回你一张", notes.get(0).content);
            assertEquals(Long.parseLong(me.uid), notes.get(0).userId);
        });

        // a second note, with its screen left before it closes
        ShadowToast.reset();
        // The same profile fragment is reused, so its send button opens a new editor on top of it.
        sender.getView().findViewById(R.id.send_tv).performClick();
        TestSupport.idle(100);
        ((EditText) top(main).getView().findViewById(R.id.et_feedback)).setText("再来一张");
        tap(top(main).getView(), "提交");
        TestSupport.await("sent again", () -> "纸条发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // Back is pressed right after the toast, before the editor's own close; the check after
        // the wait shows that only the editor is removed, not the profile under it.
        main.onBackPressed();
        TestSupport.idle(1600);
        assertEquals(sender, top(main));
    }

    @Test
    public void newFansListShowsFollowersAndOpensTheirProfile() {
        LoginResponseModel me = TestSupport.logInAsNewUser("有粉丝的人");
        // The follow must report success before the list is opened, or the fans list could load
        // empty.
        LoginResponseModel fan = asAnotherUser("新粉丝", () ->
                assertEquals("success", call((ApiCallback<BaseResponseModel> cb) -> ApiClient.getInstance().followUser(me.uid, cb)).msg));
        ListView list = openMessageList(R.id.follow_layout);
        TestSupport.await("fans", () -> rowCount(list) == 1);
        assertEquals("新的粉丝", TestSupport.texts(top(main).getView()).get(0));
        assertEquals("新粉丝", TestSupport.texts(list.getChildAt(1)).get(0));

        // Position 1 is the first data row; the id argument of 0 is passed only because the call
        // requires one.
        list.performItemClick(list.getChildAt(1), 1, 0);
        TestSupport.idle(100);
        assertEquals(fan.uid, top(main).getArguments().getString("uid"));
    }

    @Test
    public void answersListShowsMyAnsweredQuestionsAndOpensThem() {
        TestSupport.logInAsNewUser("等回答的人");
        // The question belongs to the logged-in account and the answer to a second one, so the row
        // must show both the answerer's name and the question text.
        long qid = ask("鱼怎么去腥？", "");
        asAnotherUser("热心厨友", () -> answer(qid, "放姜片和料酒"));
        ListView list = openMessageList(R.id.answer_layout);
        TestSupport.await("answers", () -> rowCount(list) == 1);
        assertEquals("回答", TestSupport.texts(top(main).getView()).get(0));
        List<String> row = TestSupport.texts(list.getChildAt(1));
        assertTrue(row.toString(), row.contains("热心厨友") && row.contains("鱼怎么去腥？"));

        list.performItemClick(list.getChildAt(1), 1, 0);
        TestSupport.idle(100);
        assertTrue(top(main) instanceof SPQuestionDetailFragment);
        // The question id reaches the detail screen as a long argument under "qid".
        assertEquals(qid, top(main).getArguments().getLong("qid"));
    }

    @Test
    public void officialNoticesShowTheSystemNotices() {
        TestSupport.logInAsNewUser("看通知的人");
        ListView list = openMessageList(R.id.system_msg_layout);
        // No notices are created here, so the test waits for at least two rows from the server
        // rather than an exact count.
        TestSupport.await("notices", () -> rowCount(list) >= 2);
        assertEquals("官方通知", TestSupport.texts(top(main).getView()).get(0));
        List<String> shown = new ArrayList<>();
        // The bound is inclusive because rows start at child 1; every row must carry the same
        // sender text.
        for (int i = 1; i <= rowCount(list); i++) {
            List<String> row = TestSupport.texts(list.getChildAt(i));
            assertEquals("心食谱通知", row.get(0));
            shown.addAll(row);
        }
        // containsAll ignores the order of the notices and any extra ones.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("欢迎来到心食谱！在这里分享你的拿手菜。", "上传菜谱时，每个步骤配一张图片会更受欢迎哦。")));
    }

    // ---- the screens ----

    /** Opens the profile tab, taps its message button, then the given row of the message hub. */
    private ListView openMessageList(int row) {
        // Each call starts a new activity and replaces main; row is the view id of an entry in the
        // hub, not an index.
        main = startMain();
        showTab(main, SPMainActivity.PROFILE_TAB);
        main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB).getView().findViewById(R.id.notify_btn).performClick();
        TestSupport.idle(100);
        assertTrue(top(main) instanceof SPMessageFragment);
        top(main).getView().findViewById(row).performClick();
        TestSupport.idle(100);
        return refreshableList(top(main));
    }

    // ---- data, made through the API ----

    private static void sendNote(String to, String text) {
        // The note is sent as whichever account is current, so callers wrap this in asAnotherUser
        // to send it to the logged-in account.
        assertEquals("success", call((ApiCallback<BaseResponseModel> cb) -> ApiClient.getInstance().sendNote(to, text, cb)).msg);
    }
}
