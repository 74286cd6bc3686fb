/*
 * Replacement for the runtime-permission helper's PermissionRequester, which can't be had here:
 * answers at once when every permission is already granted, else asks Android for them and keeps
 * the callback until the activity hands Android's answer on to notifyResult.
 */
package com.permission.request;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

public class PermissionRequester {

    /** Fits in the 16 bits FragmentActivity allows for an activity's own request. */
    private static final int REQUEST_CODE = 3001;

    private static final PermissionRequester instance = new PermissionRequester();

    private String[] waitingPermissions;
    private PermissionCallback waitingCallback;

    public static PermissionRequester getInstance() {
        return instance;
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                waitingPermissions = permissions;
                waitingCallback = callback;
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                return;
            }
        }
        callback.onGranted();
    }

    /** Android's answer: each waiting permission must be granted in it (an empty answer is a refusal). */
    public void notifyResult(String[] permissions, int[] grantResults) {
        PermissionCallback callback = waitingCallback;
        if (callback == null) return;
        String[] asked = waitingPermissions;
        waitingCallback = null;
        waitingPermissions = null;
        for (String permission : asked) {
            int i = Arrays.asList(permissions).indexOf(permission);
            if (i < 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(permission);
                return;
            }
        }
        callback.onGranted();
    }
}
