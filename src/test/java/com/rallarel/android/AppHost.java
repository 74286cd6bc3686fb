/*
 * Starts the server, builds the splash screen, then follows each activity the current one starts,
 * up to five, printing every screen's visible texts. Along the way it acts as the user, granting
 * the phone-state permission and finishing the guide.
 */
package com.rallarel.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import android.support.v4.view.ViewPager;

import com.rallarel.android.ui.SPGuideActivity;
import com.rallarel.android.ui.SPSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: Robolectric hosts it as a phone would, against the replacement
 * server. Run with `mvn -q test -Dtest=AppHost`; it prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws InterruptedException {
        // Called directly because this class does not extend TestSupport.
        TestSupport.startServer();
        Activity screen = Robolectric.buildActivity(SPSplashActivity.class).setup().get();
        show(screen);
        // Reading the next started activity also takes it off the queue, so the loop below only
        // sees later starts.
        if (shadowOf(screen).getNextStartedActivity() != null) {
            // The phone-state prompt is up: the user taps Allow
            screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        for (int i = 0; i < 5 && screen != null; i++) {
            Intent next = null;
            // Up to 100 rounds of 100 ms on the main looper plus 50 ms of real sleep, which gives
            // background threads time to answer.
            for (int wait = 0; wait < 100 && next == null; wait++) {
                TestSupport.idle(100);
                Thread.sleep(50);
                next = shadowOf(screen).getNextStartedActivity();
            }
            // No activity was started, so the run ends on this screen.
            if (next == null) {
                break;
            }
            // Built from the intent, so its extras reach the new activity.
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            TestSupport.idle(2000);
            show(screen);
            if (screen instanceof SPGuideActivity) {
                // The user swipes to the last page and taps start
                ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2);
                screen.findViewById(R.id.start_btn).performClick();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent names its target class, which is loaded by that name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": "
                + TestSupport.texts(screen.getWindow().getDecorView()));
    }
}
