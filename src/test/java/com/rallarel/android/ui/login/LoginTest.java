/*
 * Tests login under Robolectric, reaching SPLoginActivity either directly or by clicking a
 * login-gated main-screen tab, which also leaves a waiting action with LoginGuard. E-mail login
 * and registration go to the server, while the third-party buttons get their answer from
 * UMShareAPI.setPlatformInfo, which a test fills in and clearPlatforms empties afterwards. A
 * success is judged by what PreferenceHelper then holds under "username", "uid" and "password", by
 * AppConfig.isLoggedIn, and by whether the waiting action ran.
 */
package com.rallarel.android.ui.login;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.StartTest;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.utils.AppConfig;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.StringUtils;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs #106–#109: e-mail login, QQ/WeChat/Weibo login and registration, each reached through LoginGuard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartTest.RealTabHost.class, StartTest.RealTabSpec.class})
public class LoginTest extends TestSupport {

    @After
    public void clearPlatforms() {
        // Resetting every platform, not just the ones a test set, keeps a stubbed answer from
        // reaching the next test's buttons.
        for (SHARE_MEDIA platform : SHARE_MEDIA.values()) {
            UMShareAPI.setPlatformInfo(platform, null);
        }
    }

    @Test
    public void emailLoginLogsInAndRunsTheWaitingAction() {
        SPMainActivity main = startMain();
        // Tab 4 is the profile tab; clicking it logged out opens the login screen and leaves
        // showing the profile as the waiting action.
        tab(main, 4).performClick();
        SPLoginActivity login = TestSupport.follow(main, SPLoginActivity.class);

        type(login, R.id.et_input_account, "chef@example.com");
        type(login, R.id.et_input_password, "123456");
        login.findViewById(R.id.button_login).performClick();
        TestSupport.await("login", login::isFinishing);

        // The name comes from the server's record for this existing account, not from anything
        // typed here.
        assertEquals("the cook's name", "小厨娘", PreferenceHelper.getInstance().getString("username"));
        assertFalse(PreferenceHelper.getInstance().getString("uid").isEmpty());
        // The stored password equals the lowercase md5 of the typed one.
        assertEquals(StringUtils.md5("123456").toLowerCase(), PreferenceHelper.getInstance().getString("password"));
        TestSupport.idle(100);
        // The waiting action ran: the profile tab now shows its fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB) instanceof SPProfileFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_5).getVisibility());
    }

    @Test
    public void emailLoginRefusesWrongPasswordAndEmptyField() {
        SPLoginActivity login = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        type(login, R.id.et_input_account, "chef@example.com");
        type(login, R.id.et_input_password, "654321");
        login.findViewById(R.id.button_login).performClick();
        // The wrong password is refused by the server, so its message arrives as a toast later and
        // needs await.
        TestSupport.await("the server's answer", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.et_input_password, "");
        // The empty field is caught before any request: its toast is there right after the click,
        // and the screen stays open.
        login.findViewById(R.id.button_login).performClick();
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(AppConfig.isLoggedIn());
    }

    @Test
    public void thirdPartyLoginWithoutClientStaysOnLoginScreen() {
        SPLoginActivity login = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        for (int button : new int[]{R.id.qq_tv, R.id.weixin_tv, R.id.weibo_tv}) {
            // Nothing is set through setPlatformInfo here, and all three buttons clicked in turn
            // still leave the screen open with nobody logged in.
            login.findViewById(button).performClick();
        }
        TestSupport.idle(100);
        assertFalse(login.isFinishing());
        assertFalse(AppConfig.isLoggedIn());
    }

    @Test
    public void thirdPartyLoginLogsInThroughServer() {
        // Each row holds the platform, its button, the key under which the answer carries the user
        // id, and the start of the user name expected afterwards.
        Object[][] platforms = {
                {SHARE_MEDIA.QQ, R.id.qq_tv, "openid", "QQ用户"},
                {SHARE_MEDIA.WEIXIN, R.id.weixin_tv, "openid", "微信用户"},
                {SHARE_MEDIA.SINA, R.id.weibo_tv, "uid", "微博用户"}};
        for (Object[] p : platforms) {
            // Prefs are cleared each round so the previous platform's login does not carry over.
            TestSupport.clearPrefs();
            Map<String, String> answer = new HashMap<>();
            answer.put("accessToken", "token");
            // nanoTime makes the id new on every run and every round.
            answer.put((String) p[2], "id" + System.nanoTime());
            UMShareAPI.setPlatformInfo((SHARE_MEDIA) p[0], answer);
            // A one-element array lets the lambda record that it ran, since a lambda cannot assign
            // a local variable.
            boolean[] ran = new boolean[1];
            LoginGuard.setCallback(() -> ran[0] = true);

            SPLoginActivity login = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
            login.findViewById((Integer) p[1]).performClick();
            TestSupport.await(p[0] + " login", login::isFinishing);
            assertTrue(PreferenceHelper.getInstance().getString("username").startsWith((String) p[3]));
            assertFalse(PreferenceHelper.getInstance().getString("uid").isEmpty());
            // 32 characters, the same length as the lowercase md5 strings that e-mail login
            // stores.
            assertEquals(32, PreferenceHelper.getInstance().getString("password").length());
            assertTrue(ran[0]);
        }
    }

    @Test
    public void registerNewAccountLogsInAndRunsTheWaitingAction() {
        SPMainActivity main = startMain();
        tab(main, 2).performClick();
        SPLoginActivity login = TestSupport.follow(main, SPLoginActivity.class);
        String email = "new" + System.nanoTime() + "@example.com";

        register(login, email);
        TestSupport.await("registration", login::isFinishing);
        assertEquals("the nickname", "新来的厨师", PreferenceHelper.getInstance().getString("username"));
        assertFalse(PreferenceHelper.getInstance().getString("uid").isEmpty());
        assertEquals(StringUtils.md5("pass123").toLowerCase(), PreferenceHelper.getInstance().getString("password"));
        // Registration opened from the publish tab runs its waiting action, which starts the
        // upload screen with request code 1120 as in StartTest.
        assertEquals(1120, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        TestSupport.follow(main, SPCommonActivity.class);
    }

    @Test
    public void registerWithTakenEmailShowsServerError() {
        SPLoginActivity login = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        register(login, "chef@example.com");
        // This e-mail already belongs to the account the login tests use, so the server refuses
        // it.
        TestSupport.await("the server's answer", () -> "该邮箱已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(AppConfig.isLoggedIn());
    }

    @Test
    public void registrationAnsweredAfterTheFormWasLeftStillLogsIn() {
        boolean[] ran = new boolean[1];
        LoginGuard.setCallback(() -> ran[0] = true);
        SPLoginActivity login = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        register(login, "left" + System.nanoTime() + "@example.com");
        // Backing out right after sending does not cancel the registration: its answer still
        // finishes the screen and runs the callback.
        login.onBackPressed();
        TestSupport.await("registration", login::isFinishing);
        assertTrue(ran[0]);
    }

    @Test
    public void leavingTheLoginScreenDropsTheWaitingAction() {
        SPMainActivity main = startMain();
        tab(main, 4).performClick();
        leave(TestSupport.follow(main, SPLoginActivity.class));
        // Leaving without logging in clears LoginGuard's waiting action.
        assertNull(LoginGuard.getCallback());
    }

    /** Logged in needs both a uid and a user name: a device uid alone (after the splash) is a guest. */
    @Test
    public void loggedInNeedsUidAndUsername() {
        assertFalse(AppConfig.isLoggedIn());
        PreferenceHelper.getInstance().putString("uid", "7");
        assertFalse(AppConfig.isLoggedIn());
        PreferenceHelper.getInstance().putString("username", "小厨娘");
        assertTrue(AppConfig.isLoggedIn());
        // An empty uid counts as absent, even with a user name set.
        PreferenceHelper.getInstance().putString("uid", "");
        assertFalse(AppConfig.isLoggedIn());
    }

    /** Opens the register form from the login screen and sends it filled in. */
    private static void register(SPLoginActivity login, String email) {
        login.findViewById(R.id.register_tv).performClick();
        // The idle comes before the lookup; the form is found under the tag equal to its class
        // name.
        TestSupport.idle(100);
        Fragment form = login.getSupportFragmentManager().findFragmentByTag(SPRegisterFragment.class.getName());
        View view = form.getView();
        ((EditText) view.findViewById(R.id.et_input_account)).setText(email);
        ((EditText) view.findViewById(R.id.et_input_name)).setText("新来的厨师");
        ((EditText) view.findViewById(R.id.et_input_password)).setText("pass123");
        ((EditText) view.findViewById(R.id.et_input_sure_password)).setText("pass123");
        view.findViewById(R.id.button_register).performClick();
    }

    private static void type(SPLoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }
}
