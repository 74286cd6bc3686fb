/*
 * Holds one pending action to run after login. requireLogin runs the action at once when AppConfig
 * reports a login. Otherwise it parks the action in a static slot and opens SPLoginActivity, whose
 * success paths run the action and then clear it.
 */
package com.rallarel.android.ui.login;

import android.app.Activity;
import android.content.Intent;

import com.rallarel.android.utils.AppConfig;

public class LoginGuard {

    /**
     * A single shared slot: a second requireLogin before login replaces the first action.
     */
    private static LoginCallback callback;

    public static void requireLogin(Activity activity, LoginCallback callback) {
        if (AppConfig.isLoggedIn()) {
            if (callback != null) {
                callback.onLoggedIn();
            }
        } else {
            setCallback(callback);
            activity.startActivity(new Intent(activity, SPLoginActivity.class));
        }
    }

    public static void setCallback(LoginCallback callback) {
        LoginGuard.callback = callback;
    }

    public static LoginCallback getCallback() {
        return callback;
    }

    public interface LoginCallback {
        void onLoggedIn();
    }
}
