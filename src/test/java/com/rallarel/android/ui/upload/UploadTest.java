/*
 * Robolectric tests of publishing recipes and drafts from the main screen's publish tab. openMain
 * logs in a fresh user and starts main. openPublish taps the publish tab, which starts an
 * SPCommonActivity holding the start screen. newRecipe or importDraft then reaches the editor
 * fragment, so main, common and editor must be set in that order. Photos come from the twelve
 * JPEGs written in setUp and are chosen through the picker via pick. Text fields are edited in a
 * separate input activity whose result returnResult hands back to common. Outcomes are checked in
 * the editor's grid and fields, in toasts, and on the server through myDrafts, myRecipes and
 * ApiClient calls.
 */
package com.rallarel.android.ui.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.external.imagepicker.ImagePreviewFragment;
import com.external.imagepicker.MultiImageSelectorActivity;
import com.external.imagepicker.model.ImageItem;
import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.api.model.UploadImageModel;
import com.rallarel.android.models.api.model.UploadRecipeModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.profile.SPProfileRecipeFragment;
import com.rallarel.android.ui.recipes.RecipeScreens;
import com.rallarel.android.ui.recipes.SPRecipeGridFragment;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshGridView;
import com.rallarel.android.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing recipes and drafts (jobs #98–#105), from the main screen's publish tab after login. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends TestSupport {

    private SPMainActivity main;
    /** The activity the publish tab opened: the start screen, with the editor pushed over it. */
    private SPCommonActivity common;
    /**
     * Set by newRecipe or importDraft; field, grid and item all read through it.
     */
    private SPUploadEditFragment editor;

    /** Twelve photos in the device's Pictures folder for the picker to list. */
    @Before
    public void setUp() throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // One small 40×30 RGB image, written twelve times as photo0 to photo11; draftOnServer
        // uploads from these same files.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 12; i++) {
            ImageIO.write(image, "jpg", new File(dir, "photo" + i + ".jpg"));
        }
    }

    @Test
    public void startWithNameOpensEditor() {
        openMain("起名");
        SPUploadStartFragment start = openPublish();
        tap(start.getView(), "下一步");
        TestSupport.idle(100);
        // A blank name does not open the editor, so no editor fragment is found.
        assertNull("a blank name opens nothing", shown(SPUploadEditFragment.class));

        ((EditText) start.getView().findViewById(R.id.et_name)).setText("  糖醋排骨 ");
        tap(start.getView(), "下一步");
        editor = top(common, SPUploadEditFragment.class);
        assertEquals("糖醋排骨", field(R.id.et_name));
        assertFalse("a new recipe has no delete", TestSupport.texts(editor.getView()).contains("删除"));
    }

    @Test
    public void importFromDraftsOpensDraftInEditor() {
        openMain("导入");
        List<String> photos = draftOnServer("草稿鸡翅", 2);
        importDraft(openPublish());

        assertEquals("草稿鸡翅", field(R.id.et_name));
        // The material comes from the fixed value that draftOnServer saves.
        assertEquals("鸡翅、可乐", field(R.id.et_cailiao));
        // Two draft photos plus the add tile make three grid items.
        assertEquals(3, grid().getCount());
        assertEquals(photos.get(0), item(0).name);
        assertEquals(photos.get(1), item(1).name);
        // Type 1 marks the add tile; photos have type 0.
        assertEquals("the add tile stays last", 1, item(2).type);
        assertTrue("a draft can be deleted", TestSupport.texts(editor.getView()).contains("删除"));
    }

    @Test
    public void draftBoxWithoutDraftsSaysSo() {
        openMain("无草稿");
        openPublish().getView().findViewById(R.id.import_btn).performClick();
        SPCommonActivity box = follow(common, SPCommonActivity.class);
        TestSupport.await("empty draft box", () -> TestSupport.texts(box.getWindow().getDecorView()).contains("暂时没有草稿"));
    }

    @Test
    public void draftBoxLoadsItsLastPageAtTheEnd() {
        openMain("草稿多");
        for (int i = 1; i <= 21; i++) {
            // 21 drafts, one more than the draft box's first page.
            draftOnServer("草稿" + i, 0);
        }
        openPublish().getView().findViewById(R.id.import_btn).performClick();
        PullToRefreshGridView box = follow(common, SPCommonActivity.class).findViewById(R.id.grid_view);
        GridView drafts = box.getRefreshableView();
        TestSupport.await("first page", () -> drafts.getCount() == 20);
        RecipeScreens.scrollToEnd(box);
        TestSupport.await("last page", () -> drafts.getCount() == 21);
    }

    @Test
    public void editorPicksPreviewsAndDeletesPhotos() {
        openMain("拍照");
        newRecipe("番茄炒蛋");
        View camera = editor.getView().findViewById(R.id.camera_btn);
        pick(camera, 2);
        // The camera button hides once there are photos; the grid's add tile takes its place.
        assertEquals(View.GONE, camera.getVisibility());
        assertEquals("two photos and the add tile", 3, grid().getCount());

        MultiImageSelectorActivity picker = pick(row(grid(), 2).findViewById(R.id.add_btn), 1);
        // Ten more may be picked: the grid holds at most twelve and two are in it, so the picker
        // counts 1 of 10.
        assertEquals("完成(1/10)", ((TextView) picker.findViewById(android.R.id.button1)).getText().toString());
        // Three photos plus the add tile.
        assertEquals(4, grid().getCount());

        row(grid(), 0).findViewById(R.id.image_iv).performClick();
        SPCommonActivity preview = follow(common, SPCommonActivity.class);
        Fragment shown = preview.getSupportFragmentManager().findFragmentByTag(ImagePreviewFragment.class.getName());
        assertNotNull("preview shown", shown);
        @SuppressWarnings("unchecked")
        List<ImageItem> previewed = (List<ImageItem>) shown.getArguments().getSerializable("images");
        assertEquals(item(0).path, previewed.get(0).path);

        for (int i = 0; i < 3; i++) {
            // Three deletes remove all three photos; the grid is then empty, add tile included,
            // and the camera button shows again.
            row(grid(), 0).findViewById(R.id.delete_btn).performClick();
        }
        assertEquals(0, grid().getCount());
        assertEquals(View.VISIBLE, camera.getVisibility());
    }

    @Test
    public void editorEditsTextFieldsThroughInputScreen() {
        openMain("填写");
        newRecipe("红烧肉");
        int[] fields = {R.id.et_name, R.id.et_desc, R.id.et_cailiao, R.id.et_buzhou, R.id.et_tip};
        String[] titles = {"菜谱名称", "菜谱描述", "材料", "详细步骤", "温馨提示"};
        for (int i = 0; i < fields.length; i++) {
            SPCommonActivity input = openField(fields[i]);
            assertTrue(titles[i], TestSupport.texts(input.getWindow().getDecorView()).contains(titles[i]));
            // Only the name field is prefilled, with the recipe name; the other fields start
            // empty.
            assertEquals(i == 0 ? "红烧肉" : "", ((EditText) input.findViewById(R.id.input_et)).getText().toString());
            // Spaces around the entered text are trimmed before it reaches the editor field.
            finishField(input, " 内容" + i + "  ");
            assertEquals("内容" + i, field(fields[i]));
        }
    }

    @Test
    public void saveDraftUploadsPhotosThenSaves() {
        openMain("存草稿");
        newRecipe("葱油饼");
        pick(editor.getView().findViewById(R.id.camera_btn), 2);
        enter(R.id.et_cailiao, "面粉、葱");
        editor.getView().findViewById(R.id.save_btn).performClick();
        awaitToast("已保存");

        List<RecipeModel> drafts = myDrafts().list;
        assertEquals(1, drafts.size());
        RecipeModel draft = drafts.get(0);
        assertEquals("葱油饼", draft.shipuName);
        assertEquals("面粉、葱", draft.cailiao);
        assertEquals(2, draft.ImageCount);
        assertTrue(draft.stepImage1, draft.stepImage1.startsWith("http"));
        assertTrue(draft.stepImage2, draft.stepImage2.startsWith("http"));
        // Each photo gets its own upload URL, so the two step images differ.
        assertNotEquals("each photo uploaded on its own", draft.stepImage1, draft.stepImage2);

        // a photo deleted and another added, then saved again: the same draft, with the new photo uploaded
        row(grid(), 0).findViewById(R.id.delete_btn).performClick();
        pick(row(grid(), 1).findViewById(R.id.add_btn), 1);
        // awaitToast checks only the latest toast, so the old "已保存" is cleared to make it wait for
        // the second save.
        ShadowToast.reset();
        editor.getView().findViewById(R.id.save_btn).performClick();
        awaitToast("已保存");
        drafts = myDrafts().list;
        assertEquals("no second draft", 1, drafts.size());
        assertEquals(2, drafts.get(0).ImageCount);
        // The kept photo's existing URL becomes step 1 instead of being uploaded again.
        assertEquals(draft.stepImage2, drafts.get(0).stepImage1);
        assertTrue(drafts.get(0).stepImage2, drafts.get(0).stepImage2.startsWith("http"));
        assertFalse("the new photo is step 2", drafts.get(0).stepImage2.equals(draft.stepImage1));
    }

    @Test
    public void publishRecipeAppearsInMineAndLatest() {
        openMain("发布者");
        showTab(main, SPMainActivity.PROFILE_TAB);
        // The empty own list is seen first, so the published recipe's later appearance proves the
        // list was reloaded.
        TestSupport.await("own recipes loaded", () -> mine() != null
                && TestSupport.texts(mine().getView()).contains("暂时没有菜谱"));

        newRecipe("清蒸鲈鱼");
        pick(editor.getView().findViewById(R.id.camera_btn), 1);
        enter(R.id.et_cailiao, "鲈鱼、姜、葱");
        enter(R.id.et_buzhou, "蒸八分钟，淋豉油");
        editor.getView().findViewById(R.id.publish_btn).performClick();
        awaitToast("菜谱发表成功");
        // Waits for the editor's activity to finish itself after success, with RESULT_OK.
        TestSupport.idle(1600);
        assertTrue(common.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(common).getResultCode());

        // Hands the result to main, which reloads the own recipe list.
        returnResult(main, common);
        TestSupport.await("published recipe in mine", () -> names(
                (GridView) mine().getView().findViewById(R.id.id_stickynavlayout_innerscrollview)).contains("清蒸鲈鱼"));

        showTab(main, SPMainActivity.HOME_TAB);
        main.findViewById(R.id.more_latest_btn).performClick();
        TestSupport.idle(100);
        Fragment latest = main.getSupportFragmentManager().findFragmentByTag(SPRecipeGridFragment.class.getName());
        TestSupport.await("published recipe in latest", () -> names(
                ((PullToRefreshGridView) latest.getView().findViewById(R.id.grid_view)).getRefreshableView()).contains("清蒸鲈鱼"));
    }

    @Test
    public void aRefusedPublishKeepsTheEditorAndALeftEditorIsNotClosedAgain() {
        openMain("被拒的人");
        newRecipe("白灼虾");
        pick(editor.getView().findViewById(R.id.camera_btn), 1);
        enter(R.id.et_cailiao, "虾");
        enter(R.id.et_buzhou, "煮");
        String password = PreferenceHelper.getInstance().getString("password");
        // the session has lapsed: the server takes the cook for a guest
        PreferenceHelper.getInstance().putString("password", "lapsed");
        editor.getView().findViewById(R.id.publish_btn).performClick();
        awaitToast("请先登录");
        TestSupport.idle(1600);
        assertFalse(common.isFinishing());
        // A refused publish keeps the activity open and the editor shown.
        assertEquals(editor, shown(SPUploadEditFragment.class));

        PreferenceHelper.getInstance().putString("password", password);
        editor.getView().findViewById(R.id.publish_btn).performClick();
        awaitToast("菜谱发表成功");
        // Back is pressed before the delayed close after success; after the wait the activity must
        // still be open, so it is not closed a second time.
        common.onBackPressed();
        TestSupport.idle(1600);
        assertFalse(common.isFinishing());
    }

    @Test
    public void deleteDraftAfterConfirming() {
        openMain("删草稿");
        draftOnServer("要删的草稿", 0);
        importDraft(openPublish());

        tap(editor.getView(), "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The draft list comes back null when there are no drafts, so a non-null list shows the
        // draft survived.
        assertNotNull("cancel keeps the draft", myDrafts().list);

        tap(editor.getView(), "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("已删除");
        TestSupport.idle(1600);
        // After deleting, the editor is gone and the start screen is shown again.
        assertNull("back on the start screen", shown(SPUploadEditFragment.class));
        assertNull(myDrafts().list);
    }

    @Test
    public void publishNeedsPhotoNameMaterialsAndSteps() {
        openMain("缺项");
        newRecipe("凉拌黄瓜");
        View publish = editor.getView().findViewById(R.id.publish_btn);
        publish.performClick();
        // The checks run in a fixed order (photo, name, materials, steps), and each click reports
        // only the first missing item.
        assertEquals("请先上传菜谱照片", ShadowToast.getTextOfLatestToast());

        pick(editor.getView().findViewById(R.id.camera_btn), 1);
        enter(R.id.et_name, "");
        publish.performClick();
        assertEquals("请先输入菜谱名称", ShadowToast.getTextOfLatestToast());

        enter(R.id.et_name, "凉拌黄瓜");
        publish.performClick();
        assertEquals("请先输入菜谱材料", ShadowToast.getTextOfLatestToast());

        enter(R.id.et_cailiao, "黄瓜、蒜");
        publish.performClick();
        assertEquals("请先输入菜谱步骤", ShadowToast.getTextOfLatestToast());
        TestSupport.idle(500);
        // A null own recipe list means nothing was published.
        assertNull("nothing was published", myRecipes().list);
    }

    @Test
    public void photoGridHoldsAtMostTwelve() {
        openMain("十二张");
        newRecipe("什锦炒饭");
        MultiImageSelectorActivity picker = pick(editor.getView().findViewById(R.id.camera_btn), 11);
        // With an empty grid, eleven photos are ticked out of twelve allowed.
        assertEquals("完成(11/12)", ((TextView) picker.findViewById(android.R.id.button1)).getText().toString());
        // Eleven photos plus the add tile make twelve items.
        assertEquals(12, grid().getCount());

        picker = pick(row(grid(), 11).findViewById(R.id.add_btn), 1);
        // One slot is left: 12 − 11 = 1.
        assertEquals("完成(1/1)", ((TextView) picker.findViewById(android.R.id.button1)).getText().toString());
        assertEquals(12, grid().getCount());
        // At twelve photos the add tile is dropped, so item 11 is a photo (type 0).
        assertEquals("no add tile at twelve", 0, item(11).type);

        row(grid(), 0).findViewById(R.id.delete_btn).performClick();
        assertEquals(12, grid().getCount());
        // One delete leaves eleven photos, and the add tile returns at position 11.
        assertEquals("the add tile is back", 1, item(11).type);
    }

    @Test
    public void savedDraftKeepsItsIdAndSendsPhotosInGridOrder() {
        openMain("改草稿");
        List<String> photos = draftOnServer("旧草稿", 2);
        // The draft's id is read before editing, to show the save updates the same draft.
        long id = myDrafts().list.get(0).id;
        importDraft(openPublish());

        row(grid(), 0).findViewById(R.id.delete_btn).performClick();
        pick(row(grid(), 1).findViewById(R.id.add_btn), 1);
        editor.getView().findViewById(R.id.save_btn).performClick();
        awaitToast("已保存");

        List<RecipeModel> drafts = myDrafts().list;
        assertEquals("no second draft", 1, drafts.size());
        RecipeModel draft = drafts.get(0);
        assertEquals(id, draft.id);
        assertEquals(2, draft.ImageCount);
        // After deleting the first photo, the second draft photo becomes step 1 and the new upload
        // becomes step 2.
        assertEquals("the kept photo moves to step 1", photos.get(1), draft.stepImage1);
        assertTrue(draft.stepImage2, draft.stepImage2.startsWith("http"));
        assertFalse("the new photo is step 2", photos.contains(draft.stepImage2));
    }

    // ---- the screens ----

    private void openMain(String nickname) {
        TestSupport.logInAsNewUser(nickname);
        main = startMain();
    }

    /** Taps the publish tab: the start screen opens in its own activity. */
    private SPUploadStartFragment openPublish() {
        showTab(main, SPMainActivity.NEW_TAB);
        // The publish tab starts SPCommonActivity, which shows the start screen.
        common = follow(main, SPCommonActivity.class);
        return top(common, SPUploadStartFragment.class);
    }

    private void newRecipe(String name) {
        SPUploadStartFragment start = openPublish();
        ((EditText) start.getView().findViewById(R.id.et_name)).setText(name);
        tap(start.getView(), "下一步");
        editor = top(common, SPUploadEditFragment.class);
    }

    /** "Import from drafts", then taps the first draft in the draft box. */
    private void importDraft(SPUploadStartFragment start) {
        start.getView().findViewById(R.id.import_btn).performClick();
        SPCommonActivity box = follow(common, SPCommonActivity.class);
        GridView drafts = ((PullToRefreshGridView) box.findViewById(R.id.grid_view)).getRefreshableView();
        // Waits for the first page of drafts, then idles so the grid has laid out a child to tap.
        TestSupport.await("drafts", () -> drafts.getAdapter().getCount() > 0);
        TestSupport.idle(100);
        drafts.performItemClick(drafts.getChildAt(0), 0, 0);
        // Delivers the draft box's result to common, where the editor opens with the chosen draft.
        returnResult(common, box);
        editor = top(common, SPUploadEditFragment.class);
    }

    private Fragment shown(Class<?> screen) {
        // Fragments are tagged with their class name; null means that screen is not in common's
        // manager.
        return common.getSupportFragmentManager().findFragmentByTag(screen.getName());
    }

    /** The "mine" page of the own profile's recipe pager. */
    private Fragment mine() {
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB);
        if (profile == null) return null;
        for (Fragment page : profile.getChildFragmentManager().getFragments()) {
            if (page instanceof SPProfileRecipeFragment) {
                Fragment mine = ((SPProfileRecipeFragment) page).getPageFragment(0);
                // Returns null until the profile, its pager's first page and that page's view all
                // exist, so await conditions can poll it safely.
                return mine != null && mine.getView() != null ? mine : null;
            }
        }
        return null;
    }

    /** Taps the view, ticks the first rows of the picker that opens and hands the picked photos back. */
    private MultiImageSelectorActivity pick(View opener, int count) {
        // Ticks rows 0 to count−1: a count of 2 picks rows 0 and 1.
        return pick(common, opener, IntStream.range(0, count).toArray());
    }

    private SPCommonActivity openField(int id) {
        editor.getView().findViewById(id).performClick();
        return follow(common, SPCommonActivity.class);
    }

    private void finishField(SPCommonActivity input, String text) {
        ((EditText) input.findViewById(R.id.input_et)).setText(text);
        tap(input.getWindow().getDecorView(), "完成");
        // Hands the input screen's result back to common, which writes the trimmed text into the
        // editor field.
        returnResult(common, input);
    }

    private void enter(int id, String text) {
        finishField(openField(id), text);
    }

    private String field(int id) {
        return ((EditText) editor.getView().findViewById(id)).getText().toString();
    }

    private GridView grid() {
        return (GridView) editor.getView().findViewById(R.id.grid_view);
    }

    private ImageItem item(int position) {
        return (ImageItem) grid().getAdapter().getItem(position);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        // The adapter can be missing before loading, which gives an empty list instead of an
        // exception.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((RecipeModel) adapter.getItem(i)).shipuName);
        }
        return names;
    }

    private static void awaitToast(String text) {
        TestSupport.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- the server, for making drafts and checking what it keeps ----

    private static RecipeListModel myRecipes() {
        // Page 1 of the logged-in user's published recipes, found by the stored uid.
        return call(cb -> ApiClient.getInstance().getMyRecipes(PreferenceHelper.getInstance().getString("uid"), 1, cb));
    }

    /** Saves a draft as an earlier editor session would, with the first photos uploaded; returns their URLs. */
    private static List<String> draftOnServer(String name, int photoCount) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("material", "鸡翅、可乐");
        List<String> urls = new ArrayList<>();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        for (int i = 0; i < photoCount; i++) {
            String path = new File(dir, "photo" + i + ".jpg").getPath();
            UploadImageModel upload = call(cb -> ApiClient.getInstance().uploadImage(path, cb));
            urls.add(upload.imgURL);
            // Each uploaded URL is sent as step1_img, step2_img and so on, in photo order.
            params.put("step" + (i + 1) + "_img", upload.imgURL);
        }
        UploadRecipeModel saved = call(cb -> ApiClient.getInstance().saveDraft(params, cb));
        // The server must answer "success", or the test stops here.
        assertEquals("success", saved.msg);
        return urls;
    }
}
