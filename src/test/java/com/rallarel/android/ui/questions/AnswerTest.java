package com.rallarel.android.ui.questions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.external.imagepicker.ImagePreviewFragment;
import com.external.imagepicker.MultiImageSelectorActivity;
import com.external.imagepicker.model.ImageItem;
import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.AnswerDetailModel;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;
import com.rallarel.android.utils.FileCacheUtils;
import com.rallarel.android.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Answering a question (jobs #50, #59, #60): from a question opened on the question tab, the
 * "回答" button's editor with photos from the image picker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AnswerTest {

    private SPMainActivity main;
    private SPQuestionDetailFragment question;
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
    public void answerWithPickedPhotosUploadsEachFromItsSavedFileAndShowsThem() throws IOException {
        // two 2000 px photos (the editor's upload size, so their colours survive on this host)
        File blue = picture("blue.png", 2000, Color.BLUE, 1000);
        File red = picture("red.png", 2000, Color.RED, 2000);
        SPCommonActivity editorScreen = openAnswerEditor();
        SPAnswerQuestionFragment editor = shown(editorScreen, SPAnswerQuestionFragment.class);
        GridView grid = editor.getView().findViewById(R.id.grid_view);

        // the picker lists the newest first: tick blue, then red
        pick(editorScreen, editor, grid, 1, 0);
        assertEquals(Arrays.asList(blue.getPath(), red.getPath(), ""), paths(grid));
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.add_btn).getVisibility());

        ((EditText) editor.getView().findViewById(R.id.et_content)).setText("蓝的先放，红的后放");
        tap(editor.getView(), "提交");
        TestSupport.await("the answer to be posted", () -> "已回答".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idle(1500);
        assertTrue(editorScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editorScreen).getResultCode());

        // the question screen reloads with the answer; the answer shows both images
        question.onActivityResult(1100, Activity.RESULT_OK, null);
        ListView rows = answerRows();
        TestSupport.await("the reloaded answers", () -> adapterCount(rows) == 1);
        clickRow(rows, 2);
        SPAnswerDetailFragment answer = shown(main, SPAnswerDetailFragment.class);
        LinearLayout content = answer.getView().findViewById(R.id.content_layout);
        TestSupport.await("the answer", () -> content.getChildCount() == 3);
        assertEquals("蓝的先放，红的后放", text(content, R.id.content_tv));
        for (int i = 1; i <= 2; i++) {
            ImageView image = (ImageView) content.getChildAt(i);
            TestSupport.await("image " + i + " from the server", () -> image.getDrawable() != null);
        }

        // on the server: image1 is the first photo of the grid, image2 the second; each was
        // uploaded from the file the editor saved (the last one is still there)
        long answerId = answer.getArguments().getLong("aid");
        AnswerDetailModel saved = call(cb -> ApiClient.getInstance().getAnswersOfQuestion(questionId, answerId, cb));
        assertEquals(2, saved.answer.answerImageCount);
        assertEquals(Color.BLUE, dominant(download(saved.answer.stepImage0)));
        byte[] last = download(saved.answer.stepImage1);
        assertEquals(Color.RED, dominant(last));
        assertArrayEquals(Files.readAllBytes(new File(FileCacheUtils.basePath + "tmp_image").toPath()), last);
    }

    @Test
    public void photosArePreviewedDeletedAndCappedAtFour() throws IOException {
        for (int i = 0; i < 5; i++) {
            picture("photo" + i + ".jpg", 40, Color.GREEN, 1000 + i);
        }
        SPCommonActivity editorScreen = openAnswerEditor();
        SPAnswerQuestionFragment editor = shown(editorScreen, SPAnswerQuestionFragment.class);
        GridView grid = editor.getView().findViewById(R.id.grid_view);

        // four photos fill the grid: the add tile goes
        pick(editorScreen, editor, grid, 0, 1, 2, 3);
        List<String> four = paths(grid);
        assertEquals(4, four.size());
        assertFalse(four.contains(""));

        // tapping a photo previews it
        cell(grid, 1).findViewById(R.id.image_iv).performClick();
        Intent preview = shadowOf(editorScreen).getNextStartedActivity();
        assertEquals(ImagePreviewFragment.class.getName(), preview.getStringExtra("fragment"));
        @SuppressWarnings("unchecked")
        ArrayList<ImageItem> shown = (ArrayList<ImageItem>) preview.getBundleExtra("args").getSerializable("images");
        assertEquals(1, shown.size());
        assertEquals(four.get(1), shown.get(0).path);

        // deleting one brings the add tile back, which asks the picker for one more at most
        cell(grid, 0).findViewById(R.id.delete_btn).performClick();
        TestSupport.idle(50);
        assertEquals(Arrays.asList(four.get(1), four.get(2), four.get(3), ""), paths(grid));
        cell(grid, 3).findViewById(R.id.add_btn).performClick();
        assertEquals(1, shadowOf(editorScreen).getNextStartedActivity().getIntExtra("max_count", 0));
    }

    // ---- helpers ----

    /**
     * Logs in, asks a new question, opens it from the question tab and taps "回答": the answer
     * editor that the question screen started.
     */
    private SPCommonActivity openAnswerEditor() {
        TestSupport.logInAsNewUser("答题人");
        String title = "这道菜怎么摆盘好看？" + System.nanoTime();
        BaseResponseModel asked = call(cb -> ApiClient.getInstance().askQuestion(title, "", cb));
        assertEquals("success", asked.msg);
        String uid = PreferenceHelper.getInstance().getString("uid");
        QuestionIndexModel mine = call(cb -> ApiClient.getInstance().getMyQuestions(uid, 1, cb));
        questionId = mine.questions.get(0).id;

        main = Robolectric.buildActivity(SPMainActivity.class).setup().get();
        // Robolectric's TabHost keeps the tab indicators out of the TabWidget, so the tab's
        // click listener is never attached: call what it calls
        main.switchTab(SPMainActivity.QUESTION_TAB);
        View tab = main.findViewById(R.id.tab_4);
        TestSupport.await("the question tab", () -> title.equals(text(tab.findViewById(R.id.pending_q1), R.id.title_tv)));
        tab.findViewById(R.id.pending_q1).performClick();
        question = shown(main, SPQuestionDetailFragment.class);
        TestSupport.await("the question", () -> title.equals(text(question.getView(), R.id.title_tv)));
        question.getView().findViewById(R.id.answer_btn).performClick();
        SPCommonActivity editor = TestSupport.follow(main, SPCommonActivity.class);
        TestSupport.idle(10);
        return editor;
    }

    /** Opens the picker from the grid's add tile, ticks the rows and hands its result back. */
    private static void pick(Activity editorScreen, Fragment editor, GridView grid, int... rows) {
        cell(grid, grid.getCount() - 1).findViewById(R.id.add_btn).performClick();
        MultiImageSelectorActivity picker = TestSupport.follow(editorScreen, MultiImageSelectorActivity.class);
        ListView list = picker.findViewById(android.R.id.list);
        TestSupport.idle(50);
        for (int i : rows) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        picker.findViewById(android.R.id.button1).performClick();
        editor.onActivityResult(1002, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.idle(50);
    }

    /** A picture of one colour in the device's Pictures folder, dated for the picker's order. */
    private static File picture(String name, int size, int color, long modified) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        file.setLastModified(modified * 1000);
        return file;
    }

    /** The grid's image paths in order; "" for the add tile. */
    private static List<String> paths(GridView grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            ImageItem item = (ImageItem) grid.getItemAtPosition(i);
            paths.add(item.type == 1 ? "" : item.path);
        }
        return paths;
    }

    private static View cell(GridView grid, int position) {
        TestSupport.idle(50);
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        assertNotNull("no grid cell " + position, cell);
        return cell;
    }

    private ListView answerRows() {
        return ((PullToRefreshListView) question.getView().findViewById(R.id.list_view)).getRefreshableView();
    }

    private static void clickRow(ListView list, int position) {
        TestSupport.idle(50);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static int adapterCount(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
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

    private static void tap(View root, String label) {
        for (View v : root.getTouchables()) {
            if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The pure colour nearest to the image's centre pixel. */
    private static int dominant(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        return r > g && r > b ? Color.RED : b > r && b > g ? Color.BLUE : g > r && g > b ? Color.GREEN : pixel;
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
