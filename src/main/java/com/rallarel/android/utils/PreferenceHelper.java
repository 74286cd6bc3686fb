/*
 * A lazily created singleton around one private SharedPreferences file, opened through
 * SPApplication on the first getInstance call. Every put and remove writes synchronously with
 * commit, and the typed getters pass straight through to the store.
 */
package com.rallarel.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallarel.android.SPApplication;

public class PreferenceHelper {
    /**
     * Set once under the class lock in getInstance and never cleared.
     */
    private static PreferenceHelper instance;
    private static final String PREFS_NAME = "CALLCENTER.SHARED_PREFERENCES";
    private SharedPreferences prefs;
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; a second
     * registerListener call replaces this reference.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
    public static final String PHONE_KEY = "phone";
    /**
     * Same text as AppConfig.UID_KEY, so both name the same stored entry.
     */
    public static final String UID_KEY = "uid";
    public static final String NAME_KEY = "name";
    public static final String STATUS_KEY = "status";

    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
            instance.prefs = SPApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return instance;
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        changeListener = listener;
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * @param key The name of the preference to retrieve.
     * @return 返回Boolean类型数据,如果类型不符则抛出异常ClassCastException.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /**
     * @param key   The name of the preference to modify.
     * @param value 要保存到key中的值
     * @return 如果数据保存成功则返回true,否则返回false.
     */
    public boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        // commit blocks until the write is done and reports whether it succeeded.
        return edit.commit();
    }

    public void remove(String key) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.commit();
    }

    public boolean putString(String key, String val) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, val);
        return edit.commit();
    }

    public String getString(String key) {
        // A missing key returns "" rather than null.
        return prefs.getString(key, "");
    }

    public boolean putInt(String key, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        return edit.commit();
    }

    /**
     * @param defaultValue 如果没有与key相匹配则返回默认值
     * @return 返回key对应的值
     */
    public int getInt(String key, int defaultValue) {

        return prefs.getInt(key, defaultValue);
    }


    public boolean putLong(String key, Long value) {
        SharedPreferences.Editor edit = prefs.edit();
        // value must be non-null because it is unboxed.
        edit.putLong(key, value);
        return edit.commit();
    }

    /**
     * @param defaultValue 如果没有与key相匹配则返回默认值
     * @return 返回key对应的值
     */
    public Long getLong(String key, Long defaultValue) {
        // defaultValue must be non-null; it is unboxed for the call and the result is boxed again.
        return prefs.getLong(key, defaultValue);
    }
}
