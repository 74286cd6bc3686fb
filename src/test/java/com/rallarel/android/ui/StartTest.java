/*
 * Drives the app's first screens under Robolectric: the splash's phone-state permission request
 * and device registration, the three-page guide, and the main screen's tab bar. Activities are
 * built with buildActivity(...).setup(), time and background work are moved along with
 * TestSupport.idle and await, and TestSupport.follow checks which activity a screen started. Tabs
 * are clicked through their indicator views, which is possible only because the two shadows below
 * replace Robolectric's TabHost shadow. Login-gated tabs are tried logged out first, then again
 * after logInAsNewUser.
 */
package com.rallarel.android.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.login.SPLoginActivity;
import com.rallarel.android.ui.tabs.SPCategoryFragment;
import com.rallarel.android.ui.tabs.SPHomeFragment;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.tabs.SPQuestionFragment;
import com.rallarel.android.ui.upload.SPUploadStartFragment;
import com.rallarel.android.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs #1–#5: the splash, the guide and the main screen's five tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartTest.RealTabHost.class, StartTest.RealTabSpec.class})
public class StartTest extends TestSupport {

    /**
     * Robolectric's own TabHost shadow keeps the tabs to itself, so their indicator views (and the
     * click listeners the main screen sets on them) never reach the TabWidget; these let TabHost
     * and its TabSpec run their real code.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Both shadows are also listed in LoginTest's @Config, since that test clicks the same tabs.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    public void splashRegistersDeviceOnFirstLaunchAndGoesStraightToMainLater() {
        SPSplashActivity splash = Robolectric.buildActivity(SPSplashActivity.class).setup().get();
        ImageView image = (ImageView) splash.findViewById(R.id.splash_iv);
        // The splash image must hold a decoded bitmap, not an empty drawable.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // On a first launch the only permission asked for is READ_PHONE_STATE.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        // The grant is recorded on the application shadow as well as reported in the result, so
        // later checks, including the second splash below, see the permission as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle(2500);
        TestSupport.await("splash to move on", splash::isFinishing);

        String uid = PreferenceHelper.getInstance().getString("uid");
        assertFalse(uid.isEmpty());
        // Device registration stores the same uid twice, under "uid" and under "default_uid".
        assertEquals(uid, PreferenceHelper.getInstance().getString("default_uid"));
        // The first finished launch leads to the guide, not the main screen.
        TestSupport.follow(splash, SPGuideActivity.class);

        SPSplashActivity later = Robolectric.buildActivity(SPSplashActivity.class).setup().get();
        // With the permission granted and the uid stored above, the later launch asks for nothing
        // and goes to the main screen after the same 2500 idle.
        assertNull(shadowOf(later).getLastRequestedPermission());
        TestSupport.idle(2500);
        assertTrue(later.isFinishing());
        TestSupport.follow(later, SPMainActivity.class);
    }

    @Test
    public void splashRetryDialogRetriesUntilTheServerRegistersTheDevice() {
        // A device with neither a Wi-Fi address nor a phone id: the server cannot tell it apart
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress(null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");

        SPSplashActivity splash = Robolectric.buildActivity(SPSplashActivity.class).setup().get();
        TestSupport.idle(2500);
        // The dialog appears only once the server's refusal has arrived, hence await rather than
        // an immediate check.
        TestSupport.await("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法识别设备", shadowOf(dialog).getMessage().toString());
        assertFalse(splash.isFinishing());

        // Giving the phone a device id before pressing the positive button lets the retry succeed,
        // so that button is the retry path.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.await("splash to move on", splash::isFinishing);
        assertFalse(PreferenceHelper.getInstance().getString("uid").isEmpty());
        TestSupport.follow(splash, SPGuideActivity.class);
    }

    @Test
    public void splashAsksAgainForADeniedPhonePermission() {
        SPSplashActivity splash = Robolectric.buildActivity(SPSplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("没有获得所需权限", shadowOf(dialog).getMessage().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The positive button asks for the permission again; now that it is granted, the splash
        // registers and moves to the guide as on a first launch.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(2500);
        TestSupport.await("splash to move on", splash::isFinishing);
        TestSupport.follow(splash, SPGuideActivity.class);
    }

    @Test
    public void guideStartButtonOnLastPageOpensMain() {
        SPGuideActivity guide = Robolectric.buildActivity(SPGuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        View start = guide.findViewById(R.id.start_btn);
        // The guide has pages 0 to 2 and hides the start button while an earlier page is shown.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, start.getVisibility());

        // Showing index 2, the last page, makes the start button visible; clicking it finishes the
        // guide and opens the main screen.
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertTrue(guide.isFinishing());
        TestSupport.follow(guide, SPMainActivity.class);
    }

    @Test
    public void mainTabsHomeCategoryQuestionShowTheirFragments() {
        SPMainActivity main = startMain();
        assertShown(main, R.id.tab_1, SPMainActivity.HOME_TAB, SPHomeFragment.class);

        // Tab indices follow the bar: 0 home, 1 category, 3 question; 2 is publish and 4 profile,
        // which need a login and are tested below.
        tab(main, 1).performClick();
        assertShown(main, R.id.tab_2, SPMainActivity.CATEGORY_TAB, SPCategoryFragment.class);
        tab(main, 3).performClick();
        assertShown(main, R.id.tab_4, SPMainActivity.QUESTION_TAB, SPQuestionFragment.class);
        tab(main, 0).performClick();
        assertShown(main, R.id.tab_1, SPMainActivity.HOME_TAB, SPHomeFragment.class);
    }

    @Test
    public void publishTabAsksForLoginThenOpensUploadStart() {
        SPMainActivity main = startMain();
        // Logged out, the publish tab opens the login screen instead of switching tabs.
        tab(main, 2).performClick();
        TestSupport.follow(main, SPLoginActivity.class);

        TestSupport.logInAsNewUser("发布者");
        tab(main, 2).performClick();
        // Once logged in, the same click starts a SPCommonActivity for result with request code
        // 1120, whose content fragment is the upload start screen.
        assertEquals(1120, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        SPCommonActivity common = TestSupport.follow(main, SPCommonActivity.class);
        assertTrue(common.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SPUploadStartFragment);
    }

    @Test
    public void profileTabAsksForLoginThenShowsOwnProfile() {
        SPMainActivity main = startMain();
        tab(main, 4).performClick();
        TestSupport.follow(main, SPLoginActivity.class);
        // Nothing was added for the profile tab while logged out.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(SPMainActivity.PROFILE_TAB));

        TestSupport.logInAsNewUser("主页主人");
        tab(main, 4).performClick();
        // After the idle the profile fragment sits in tab_5 and no other activity was started, so
        // a logged-in click shows the tab in place.
        TestSupport.idle(100);
        assertShown(main, R.id.tab_5, SPMainActivity.PROFILE_TAB, SPProfileFragment.class);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The resume refresh is due only more than 60 s after the last one; the first call just starts the clock. */
    @Test
    public void refreshIsDueOnlyMoreThanAMinuteAfterTheLast() throws Exception {
        SPMainActivity main = startMain();
        // isRefreshDue and lastRefreshTime are private, so they are reached through reflection.
        Method due = SPMainActivity.class.getDeclaredMethod("isRefreshDue");
        due.setAccessible(true);
        Field last = SPMainActivity.class.getDeclaredField("lastRefreshTime");
        last.setAccessible(true);

        last.setLong(main, 0);
        // A stored time of 0 makes the call record the current time yet answer false; the
        // immediate second call then finds less than a minute has passed.
        assertFalse((Boolean) due.invoke(main));
        assertTrue(last.getLong(main) > 0);
        assertFalse((Boolean) due.invoke(main));

        // The times are whole seconds, so waiting until under 800 ms into the current second
        // leaves room for the calls below to read the same second as now, which keeps the 60 and
        // 61 second gaps exact.
        while (System.currentTimeMillis() % 1000 > 800) {
            Thread.sleep(50);
        }
        long now = System.currentTimeMillis() / 1000;
        last.setLong(main, now - 60);
        // Worked example: now minus (now - 60) is 60, not more than 60, so false; with now - 61
        // the gap is 61, so true, lastRefreshTime becomes now, and the next call is false again.
        assertFalse((Boolean) due.invoke(main));
        last.setLong(main, now - 61);
        assertTrue((Boolean) due.invoke(main));
        assertEquals(now, last.getLong(main));
        assertFalse((Boolean) due.invoke(main));
    }

    private static void assertShown(SPMainActivity main, int container, String tag, Class<? extends Fragment> type) {
        // Exactly the given container is visible among tab_1, tab_2, tab_4 and tab_5; tab_3 is not
        // checked.
        for (int id : new int[]{R.id.tab_1, R.id.tab_2, R.id.tab_4, R.id.tab_5}) {
            assertEquals(id == container ? View.VISIBLE : View.GONE, main.findViewById(id).getVisibility());
        }
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(type.isInstance(fragment));
        // The fragment's view must sit directly in that container, not merely exist under its tag.
        assertEquals(container, ((View) fragment.getView().getParent()).getId());
    }
}
