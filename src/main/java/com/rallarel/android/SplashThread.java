/*
 * Waits two seconds on a worker thread, then swaps the splash activity for SPMainActivity; the
 * splash has to call start on it.
 */
package com.rallarel.android;

import android.app.Activity;
import android.content.Intent;

import com.rallarel.android.ui.SPMainActivity;

/**
 * Holds the splash for a pause, then opens the main screen and closes the splash.
 */
public class SplashThread extends Thread {

    private static final long PAUSE_MILLIS = 2000;

    private final Activity activity;

    public SplashThread(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(PAUSE_MILLIS);
        } catch (InterruptedException e) {
            // An interrupted wait ends the thread without opening the main screen.
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, SPMainActivity.class));
                // Finishing after startActivity takes the splash off the back stack, so Back on
                // the main screen does not return to it.
                activity.finish();
            }
        });
    }
}
