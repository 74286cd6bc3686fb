/*
 * Stand-in for Umeng U-Share's UMShareAPI (com.umeng.socialize), which can't be had here. Sign-in
 * through QQ, WeChat or Weibo is not rebuilt: no such client is installed, so getPlatformInfo
 * answers onError, unless a test has set the platform's data with setPlatformInfo.
 * Callbacks are delivered synchronously, on the calling thread.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    /** The action reported with each answer; the callers never read it. */
    private static final int ACTION_GET_PROFILE = 0;

    private static final UMShareAPI instance = new UMShareAPI();
    private static final Map<SHARE_MEDIA, Map<String, String>> platformInfo = new EnumMap<>(SHARE_MEDIA.class);

    public static UMShareAPI get(Context context) {
        return instance;
    }

    /**
     * For tests only: the data (e.g. "accessToken", "openid", "uid") getPlatformInfo answers for
     * the platform with onComplete, as if its client had signed the user in; null clears it.
     */
    public static void setPlatformInfo(SHARE_MEDIA platform, Map<String, String> data) {
        if (data == null) {
            platformInfo.remove(platform);
        } else {
            platformInfo.put(platform, new HashMap<>(data));
        }
    }

    /**
     * The activity is ignored and onStart is never called; the real call starts the platform's
     * sign-in from the activity and reports onStart first.
     */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data = platformInfo.get(platform);
        if (data != null) {
            listener.onComplete(platform, ACTION_GET_PROFILE, new HashMap<>(data));
        } else {
            listener.onError(platform, ACTION_GET_PROFILE, noClient(platform));
        }
    }

    static Throwable noClient(SHARE_MEDIA platform) {
        return new IllegalStateException("No " + platform + " client is installed");
    }

    /** No platform client is ever started, so there is no result to pick up. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
