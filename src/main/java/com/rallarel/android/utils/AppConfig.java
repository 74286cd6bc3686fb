/*
 * Holds app-wide constants (the API base, a page size of 20, preference key names and a mutable
 * debug flag) and a login check that reads stored user fields.
 */
package com.rallarel.android.utils;

import android.text.TextUtils;

/****配置一些常量**/
public class AppConfig {
    public static final String BASE_URL = "https://www.app.example/api/app/";
    public static final int PAGE_SIZE = 20;
    public static final String DEFAULT_UID_KEY = "default_uid";
    public static final String UID_KEY = "uid";
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String WORDS_KEY = "words";
    public static final String AVATAR_KEY = "my_avatar";
    public static boolean DEBUG_MODE = false;

    /**
     * Reads through the PreferenceHelper singleton, whose getString returns "" for a missing key,
     * so an entry that was never saved counts as logged out.
     */
    public static boolean isLoggedIn() {
        //当uid或username为空时，返回false,表示用户未登录
        return  !TextUtils.isEmpty(PreferenceHelper.getInstance().getString(AppConfig.UID_KEY))
                && !TextUtils.isEmpty(PreferenceHelper.getInstance().getString
                (AppConfig.USERNAME_KEY));
    }
}
