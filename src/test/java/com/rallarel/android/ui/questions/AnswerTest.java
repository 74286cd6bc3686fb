/*
 * Drives the answer flow under Robolectric: each test logs in a fresh user, asks a question
 * through the API, opens it from the question tab and taps its answer button to reach the editor
 * activity. Test photos are one-colour bitmaps written into the public Pictures folder with chosen
 * modification times, so the picker's newest-first order decides which index picks which file.
 * openAnswerEditor fills the fields main, question and questionId, so it must run before anything
 * reads them. Posted answers are checked on the server by downloading the stored images and
 * reading their centre colour.
 */
package com.rallarel.android.ui.questions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.external.imagepicker.ImagePreviewFragment;
import com.external.imagepicker.model.ImageItem;
import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.AnswerDetailModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.utils.FileCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Answering a question (jobs #50, #59, #60): from a question opened on the question tab, the
 * "回答" button's editor with photos from the image picker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerTest extends TestSupport {

    /**
     * Main activity and question screen that openAnswerEditor leaves behind; the first test
     * returns to them after the editor closes, to reload the question and open the new answer.
     */
    private SPMainActivity main;
    private SPQuestionDetailFragment question;
    /**
     * Id of the question openAnswerEditor asked, used later to fetch the posted answer through the
     * API.
     */
    private long questionId;

    @Test
    public void answerWithPickedPhotosUploadsEachFromItsSavedFileAndShowsThem() throws IOException {
        // two 2000 px photos (the editor's upload size, so their colours survive on this host)
        File blue = picture("blue.png", 2000, Color.BLUE, 1000);
        // Red's time (2000) is later than blue's (1000), so the picker lists red at index 0 and
        // blue at index 1.
        File red = picture("red.png", 2000, Color.RED, 2000);
        SPCommonActivity editorScreen = openAnswerEditor();
        SPAnswerQuestionFragment editor = top(editorScreen, SPAnswerQuestionFragment.class);
        GridView grid = editor.getView().findViewById(R.id.grid_view);

        // the picker lists the newest first: tick blue, then red
        pick(editorScreen, row(grid, grid.getCount() - 1).findViewById(R.id.add_btn), 1, 0);
        assertEquals(Arrays.asList(blue.getPath(), red.getPath(), ""), paths(grid));
        assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.add_btn).getVisibility());

        ((EditText) editor.getView().findViewById(R.id.et_content)).setText("蓝的先放，红的后放");
        // After the 已回答 toast arrives, idle(1500) lets time pass so the screen can finish before
        // isFinishing and the result code are checked.
        tap(editor.getView(), "提交");
        TestSupport.await("the answer to be posted", () -> "已回答".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idle(1500);
        assertTrue(editorScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editorScreen).getResultCode());

        // the question screen reloads with the answer; the answer shows both images
        question.onActivityResult(1100, Activity.RESULT_OK, null);
        ListView rows = refreshableList(question);
        TestSupport.await("the reloaded answers", () -> rowCount(rows) == 1);
        clickRow(rows, 2);
        SPAnswerDetailFragment answer = top(main, SPAnswerDetailFragment.class);
        LinearLayout content = answer.getView().findViewById(R.id.content_layout);
        // Three children are awaited: the content text at index 0 and the two images at 1 and 2,
        // which the loop below casts to ImageView.
        TestSupport.await("the answer", () -> content.getChildCount() == 3);
        assertEquals("蓝的先放，红的后放", text(content, R.id.content_tv));
        for (int i = 1; i <= 2; i++) {
            ImageView image = (ImageView) content.getChildAt(i);
            // Each image loads on its own, so each gets its own wait until a drawable is set.
            TestSupport.await("image " + i + " from the server", () -> image.getDrawable() != null);
        }

        // on the server: image1 is the first photo of the grid, image2 the second; each was
        // uploaded from the file the editor saved (the last one is still there)
        long answerId = answer.getArguments().getLong("aid");
        // The answer id comes from the answer screen's aid argument, and the API call fetches that
        // answer's stored record for this question.
        AnswerDetailModel saved = call(cb -> ApiClient.getInstance().getAnswersOfQuestion(questionId, answerId, cb));
        assertEquals(2, saved.answer.answerImageCount);
        // dominant reduces each download to a pure colour, so only the strongest channel at the
        // centre is compared, not exact pixel values.
        assertEquals(Color.BLUE, dominant(download(saved.answer.stepImage0)));
        byte[] last = download(saved.answer.stepImage1);
        assertEquals(Color.RED, dominant(last));
        // Only stepImage1 can equal the file's current bytes, because the second photo was written
        // there last.
        assertArrayEquals(Files.readAllBytes(new File(FileCacheUtils.basePath + "tmp_image").toPath()), last);
    }

    @Test
    public void leavingTheAnswerScreenBeforeItClosesKeepsTheApp() {
        SPCommonActivity editorScreen = openAnswerEditor();
        SPAnswerQuestionFragment editor = top(editorScreen, SPAnswerQuestionFragment.class);
        ((EditText) editor.getView().findViewById(R.id.et_content)).setText("先焯水");
        tap(editor.getView(), "提交");
        TestSupport.await("the answer to be posted", () -> "已回答".equals(ShadowToast.getTextOfLatestToast()));
        leave(editorScreen);
        TestSupport.idle(1600);
    }

    @Test
    public void photosArePreviewedDeletedAndCappedAtFour() throws IOException {
        // Five photos, one more than the grid accepts, dated 1000 to 1004 so that photo4 is listed
        // first by the picker.
        for (int i = 0; i < 5; i++) {
            picture("photo" + i + ".jpg", 40, Color.GREEN, 1000 + i);
        }
        SPCommonActivity editorScreen = openAnswerEditor();
        SPAnswerQuestionFragment editor = top(editorScreen, SPAnswerQuestionFragment.class);
        GridView grid = editor.getView().findViewById(R.id.grid_view);

        // four photos fill the grid: the add tile goes
        pick(editorScreen, row(grid, grid.getCount() - 1).findViewById(R.id.add_btn), 0, 1, 2, 3);
        List<String> four = paths(grid);
        assertEquals(4, four.size());
        assertFalse(four.contains(""));

        // tapping a photo previews it
        row(grid, 1).findViewById(R.id.image_iv).performClick();
        Intent preview = shadowOf(editorScreen).getNextStartedActivity();
        assertEquals(ImagePreviewFragment.class.getName(), preview.getStringExtra("fragment"));
        @SuppressWarnings("unchecked")
        ArrayList<ImageItem> shown = (ArrayList<ImageItem>) preview.getBundleExtra("args").getSerializable("images");
        assertEquals(1, shown.size());
        assertEquals(four.get(1), shown.get(0).path);

        // deleting one brings the add tile back, which asks the picker for one more at most
        row(grid, 0).findViewById(R.id.delete_btn).performClick();
        TestSupport.idle(50);
        assertEquals(Arrays.asList(four.get(1), four.get(2), four.get(3), ""), paths(grid));
        row(grid, 3).findViewById(R.id.add_btn).performClick();
        // With three photos left under a cap of four, the picker intent asks for max_count 1.
        assertEquals(1, shadowOf(editorScreen).getNextStartedActivity().getIntExtra("max_count", 0));
    }

    // ---- helpers ----

    /**
     * Logs in, asks a new question, opens it from the question tab and taps "回答": the answer
     * editor that the question screen started.
     */
    private SPCommonActivity openAnswerEditor() {
        TestSupport.logInAsNewUser("答题人");
        // The nanoTime suffix keeps the title unique, so the tab card is matched to this run's
        // question and not to another question with the same text.
        String title = "这道菜怎么摆盘好看？" + System.nanoTime();
        questionId = ask(title, "");

        main = startMain();
        showTab(main, SPMainActivity.QUESTION_TAB);
        View tab = main.findViewById(R.id.tab_4);
        // The newly asked question is expected on the first pending card, pending_q1, and the wait
        // ends once its title appears there.
        TestSupport.await("the question tab", () -> title.equals(text(tab.findViewById(R.id.pending_q1), R.id.title_tv)));
        tab.findViewById(R.id.pending_q1).performClick();
        question = top(main, SPQuestionDetailFragment.class);
        TestSupport.await("the question", () -> title.equals(text(question.getView(), R.id.title_tv)));
        question.getView().findViewById(R.id.answer_btn).performClick();
        // The answer button starts a separate activity, which follow returns; idle(10) gives its
        // fragment time to appear before callers read it with top.
        SPCommonActivity editor = TestSupport.follow(main, SPCommonActivity.class);
        TestSupport.idle(10);
        return editor;
    }

    /** A picture of one colour in the device's Pictures folder, dated for the picker's order. */
    private static File picture(String name, int size, int color, long modified) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs creates Pictures when it does not exist yet and leaves an existing folder as is.
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the name: PNG for .png names, JPEG at quality 100 otherwise.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        // modified is given in seconds and setLastModified takes milliseconds, so 1000 becomes
        // 1000000.
        file.setLastModified(modified * 1000);
        return file;
    }

    /** The grid's image paths in order; "" for the add tile. */
    private static List<String> paths(GridView grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            ImageItem item = (ImageItem) grid.getItemAtPosition(i);
            // type 1 marks the add tile, which has no picture, so it is listed as an empty string.
            paths.add(item.type == 1 ? "" : item.path);
        }
        return paths;
    }

    private static byte[] download(String url) throws IOException {
        // Reads the whole body at the stored image URL; try-with-resources closes the stream even
        // if reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return readAll(in);
        }
    }

    /** The pure colour nearest to the image's centre pixel. */
    private static int dominant(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        // Only the centre pixel is sampled, so a one-colour image gives its colour however it was
        // scaled.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // The comparisons are strict: (0, 0, 255) gives BLUE, while a tie such as (200, 200, 0)
        // matches no branch and the raw pixel is returned, so it never equals a pure colour.
        return r > g && r > b ? Color.RED : b > r && b > g ? Color.BLUE : g > r && g > b ? Color.GREEN : pixel;
    }
}
