/*
 * Robolectric tests of the screens reached from the own profile's settings button: cache size and
 * clearing, account info, the name and signature editors, feedback, and logout. Each test logs in
 * a fresh user; openSettings then starts a new main activity, waits for the profile and taps
 * through, setting the shared `main` field that the other helpers and checks use. Results are
 * checked on screen, in preferences and latest toasts, and on the server: userInfo posts straight
 * to the API base URL from the system property "rallarel.api". Dialogs are answered through
 * ShadowAlertDialog's latest dialog. The negative button comes first, to show that nothing changes
 * until the positive one is pressed.
 */
package com.rallarel.android.ui.settings;

import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.models.api.model.RecipeDetailModel;
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.login.SPLoginActivity;
import com.rallarel.android.utils.AppConfig;
import com.rallarel.android.utils.FileCacheUtils;
import com.rallarel.android.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings reached from the own profile tab (jobs.md #87–#97), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport {

    /**
     * Set by openSettings, which starts a new main activity on each call; every screen lookup goes
     * through it.
     */
    private SPMainActivity main;

    @Test
    public void settingsShowVersionAndCacheSize() throws Exception {
        TestSupport.logInAsNewUser("设置厨师");
        // Puts 1.5 MB in the image cache folder so the settings have a known size to show.
        glideCacheFile();
        Fragment settings = openSettings();
        assertEquals("1.0", text(settings, R.id.version_tv));
        // 1536 × 1024 bytes is shown as "1.5M".
        assertEquals("1.5M", text(settings, R.id.size_tv));
    }

    @Test
    public void cacheIsClearedOnlyAfterConfirming() throws Exception {
        TestSupport.logInAsNewUser("清缓存厨师");
        glideCacheFile();
        File ownFile = new File(FileCacheUtils.basePath, "cached.jpg");
        // A 1 KB file in the app's own cache folder, used to see whether clearing really deletes.
        Files.write(ownFile.toPath(), new byte[1024]);
        Fragment settings = openSettings();

        settings.getView().findViewById(R.id.cache_layout).performClick();
        // Cancelling the dialog must leave both the shown size and the file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(100);
        assertEquals("1.5M", text(settings, R.id.size_tv));
        assertTrue(ownFile.exists());

        settings.getView().findViewById(R.id.cache_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        // Once confirmed, the shown size drops to "0M".
        assertEquals("0M", text(settings, R.id.size_tv));
        // (Glide's own folder is emptied on another thread by the Glide singleton, which outlives
        // Robolectric's per-test app folders; so only the app's own cache folder is checked here)
        assertFalse(ownFile.exists());
    }

    @Test
    public void accountInfoShowsMyNameAndAvatar() throws Exception {
        TestSupport.logInAsNewUser("账户厨师");
        Fragment account = openAccountInfo();
        assertEquals("账户厨师", text(account, R.id.name_tv));
        // The avatar is loaded from the stored avatar URL with the size suffix appended, so the
        // loaded URL must match that concatenation.
        assertEquals(PreferenceHelper.getInstance().getString("my_avatar") + "@80w_80h_90q_1e_1c.jpg",
                loadedUrl(account.getView().findViewById(R.id.avatar_iv)));
    }

    @Test
    public void avatarIsUploadedFromThePicker() throws Exception {
        LoginResponseModel me = TestSupport.logInAsNewUser("换头像厨师");
        Fragment account = openAccountInfo();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Copies the current avatar image into the Pictures folder so the picker has a photo to
        // list.
        try (InputStream in = new URL(PreferenceHelper.getInstance().getString("my_avatar")).openStream()) {
            Files.copy(in, new File(pictures, "new_avatar.png").toPath());
        }

        // Picks the picker's first row, here the copied image.
        pick(main, account.getView().findViewById(R.id.avatar_layout), 0);

        TestSupport.await("uploaded", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server's stored image URL must also be the one saved locally and the one now loaded
        // with the size suffix.
        String avatar = userInfo(me.uid).get("userImage").getAsString();
        assertTrue(avatar.contains("/img/"));
        assertEquals(avatar, PreferenceHelper.getInstance().getString("my_avatar"));
        assertEquals(avatar + "@80w_80h_90q_1e_1c.jpg", loadedUrl(account.getView().findViewById(R.id.avatar_iv)));
    }

    @Test
    public void nameIsChangedAndShownOnReturn() {
        LoginResponseModel me = TestSupport.logInAsNewUser("旧名字");
        Fragment account = openAccountInfo();
        account.getView().findViewById(R.id.name_layout).performClick();
        // Tapping the name row starts an editor activity, prefilled with the current name.
        SPCommonActivity editor = TestSupport.follow(main, SPCommonActivity.class);
        EditText input = editor.findViewById(R.id.et_name);
        assertEquals("旧名字", input.getText().toString());

        input.setText("新名字");
        tap(editor.getWindow().getDecorView(), "保存");
        TestSupport.await("saved", () -> "用户名修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // Waits long enough for the editor to finish itself after the success toast.
        TestSupport.idle(1600);
        assertTrue(editor.isFinishing());
        // Hands the editor's result back to the main activity so the account screen can show the
        // new name.
        returnResult(main, editor);
        assertEquals("新名字", text(account, R.id.name_tv));
        assertEquals("新名字", PreferenceHelper.getInstance().getString("username"));
        assertEquals("新名字", userInfo(me.uid).get("userName").getAsString());

        // back on the profile tab, its header is redrawn from the stored name
        main.onBackPressed();
        main.onBackPressed();
        TestSupport.idle(100);
        assertEquals("新名字", text(main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB), R.id.name_tv));
    }

    @Test
    public void signatureIsChanged() {
        LoginResponseModel me = TestSupport.logInAsNewUser("签名厨师");
        Fragment account = openAccountInfo();
        account.getView().findViewById(R.id.sign_layout).performClick();
        SPCommonActivity editor = TestSupport.follow(main, SPCommonActivity.class);
        ((EditText) editor.findViewById(R.id.et_sign)).setText("爱做饭");
        tap(editor.getWindow().getDecorView(), "保存");
        TestSupport.await("saved", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // Waits for the editor to close itself after the toast, as the name editor does.
        TestSupport.idle(1600);
        assertTrue(editor.isFinishing());
        assertEquals("爱做饭", userInfo(me.uid).get("signature").getAsString());
    }

    @Test
    public void feedbackIsSubmittedAndClosed() {
        TestSupport.logInAsNewUser("反馈厨师");
        Fragment settings = openSettings();
        settings.getView().findViewById(R.id.feedback_layout).performClick();
        TestSupport.idle(100);
        Fragment feedback = top(main);
        assertTrue(feedback instanceof SPFeedbackFragment);
        ((EditText) feedback.getView().findViewById(R.id.et_feedback)).setText("希望多些家常菜");
        tap(feedback.getView(), "提交");
        TestSupport.await("submitted", () -> "提交成功，感谢您宝贵的意见!".equals(ShadowToast.getTextOfLatestToast()));
        // After submitting, the feedback screen closes itself and settings is on top again.
        TestSupport.idle(1600);
        assertEquals(settings, top(main));
    }

    @Test
    public void leavingTheEditorsBeforeTheyCloseKeepsTheApp() {
        TestSupport.logInAsNewUser("急性子");
        Fragment account = openAccountInfo();
        account.getView().findViewById(R.id.name_layout).performClick();
        SPCommonActivity editor = TestSupport.follow(main, SPCommonActivity.class);
        ((EditText) editor.findViewById(R.id.et_name)).setText("快名字");
        tap(editor.getWindow().getDecorView(), "保存");
        TestSupport.await("name saved", () -> "用户名修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // Leaves the editor right after the toast, before it would close on its own.
        leave(editor);

        account.getView().findViewById(R.id.sign_layout).performClick();
        editor = TestSupport.follow(main, SPCommonActivity.class);
        ((EditText) editor.findViewById(R.id.et_sign)).setText("快");
        tap(editor.getWindow().getDecorView(), "保存");
        TestSupport.await("sign saved", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        leave(editor);

        main.onBackPressed();
        TestSupport.idle(100);
        top(main).getView().findViewById(R.id.feedback_layout).performClick();
        TestSupport.idle(100);
        ((EditText) top(main).getView().findViewById(R.id.et_feedback)).setText("快");
        tap(top(main).getView(), "提交");
        TestSupport.await("submitted", () -> "提交成功，感谢您宝贵的意见!".equals(ShadowToast.getTextOfLatestToast()));
        // Back is pressed before the feedback screen's own delayed close; after the wait, settings
        // must still be on top, so no second screen was popped.
        main.onBackPressed();
        TestSupport.idle(1600);
        assertTrue(top(main) instanceof SPSettingsFragment);
    }

    @Test
    public void logoutAfterConfirmingReturnsHomeLoggedOutWithTheDeviceUid() {
        // Registers a device uid and stores it as both default_uid and uid before logging in;
        // logout must fall back to it.
        String device = call((ApiCallback<LoginResponseModel> cb) -> ApiClient.getInstance().registerDevice(cb)).uid;
        PreferenceHelper.getInstance().putString("default_uid", device);
        PreferenceHelper.getInstance().putString("uid", device);
        TestSupport.logInAsNewUser("退出厨师");
        long id = call((ApiCallback<RecipeListModel> cb) -> ApiClient.getInstance().getLatestRecipes(1, cb)).list.get(0).id;
        // Stores one recipe in the local database, fetched through the API from the latest list.
        SPDbManager.getInstance().saveRecipe(call((ApiCallback<RecipeDetailModel> cb) -> ApiClient.getInstance().getRecipeDetail(id, cb)));
        SPDbManager.getInstance().saveSearch(0, "红烧肉");
        // Both counts are non-negative, so their product is 1 only when there is exactly one saved
        // recipe and exactly one recipe search.
        assertEquals(1, SPDbManager.getInstance().getRecipeModels().size() * SPDbManager.getInstance().querySearchByType(0).size());
        Fragment settings = openSettings();

        settings.getView().findViewById(R.id.button_logout).performClick();
        // Cancelling leaves the user logged in and the settings screen in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(100);
        assertTrue(AppConfig.isLoggedIn());
        assertEquals(settings, top(main));

        settings.getView().findViewById(R.id.button_logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        assertFalse(AppConfig.isLoggedIn());
        assertEquals(device, prefs.getString("uid"));
        assertEquals(device, prefs.getString("default_uid"));
        // Concatenating the two values checks that both password and avatar are empty in one
        // assertion.
        assertEquals("", prefs.getString("password") + prefs.getString("my_avatar"));
        assertTrue(SPDbManager.getInstance().getRecipeModels().isEmpty());
        assertTrue(SPDbManager.getInstance().querySearchByType(0).isEmpty());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_1).getVisibility());
        // Logged out, tab_1 is visible and tab_5 is gone.
        assertEquals(View.GONE, main.findViewById(R.id.tab_5).getVisibility());

        // Switching to the profile tab while logged out starts the login activity instead.
        main.switchTab(SPMainActivity.PROFILE_TAB);
        assertEquals(SPLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the screens ----

    /** Opens the profile tab, waits for its header and taps its settings button. */
    private Fragment openSettings() {
        main = startMain();
        showTab(main, SPMainActivity.PROFILE_TAB);
        // The profile has loaded once the stored avatar is filled in.
        TestSupport.await("profile", () -> !PreferenceHelper.getInstance().getString("my_avatar").isEmpty());
        main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB).getView().findViewById(R.id.settings_btn).performClick();
        TestSupport.idle(100);
        assertTrue(top(main) instanceof SPSettingsFragment);
        return top(main);
    }

    private Fragment openAccountInfo() {
        openSettings().getView().findViewById(R.id.info_layout).performClick();
        TestSupport.idle(100);
        assertTrue(top(main) instanceof SPAccountInfoFragment);
        return top(main);
    }

    /** A 1.5 MB file in Glide's disk cache folder, which the settings measure. */
    private static File glideCacheFile() throws Exception {
        // Glide's disk cache folder sits under the app's cache directory with this name.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_manager_disk_cache");
        dir.mkdirs();
        File file = new File(dir, "cached.0");
        // 1536 × 1024 bytes, exactly 1.5 MB.
        Files.write(file.toPath(), new byte[1536 * 1024]);
        return file;
    }

    // ---- data, through the API ----

    /** The user as the server holds it (getUserInfo's raw reply, which also carries the signature). */
    private static JsonObject userInfo(String uid) {
        try {
            HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("rallarel.api") + "getUserInfo").openConnection();
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write(("uid=" + uid).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = post.getInputStream()) {
                String json = new String(readAll(in), StandardCharsets.UTF_8);
                return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("user");
            }
        } catch (java.io.IOException e) {
            // I/O failures become assertion errors, so callers need no throws clause and the test
            // simply fails.
            throw new AssertionError(e);
        }
    }
}
