/*
 * Static wrappers over one SharedPreferences file, opened from the application context on each
 * call, so BaseApp.onCreate must have run first.
 */
package com.solsabex.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings, kept in one private SharedPreferences file. Missing keys read as
 * the given default, or as 0 and "" where the caller gives none.
 */
public class AppPrefs {

    private static final String PREFS_NAME = "app_prefs";

    private static SharedPreferences getPrefs() {
        return BaseApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // Reading a key that was stored with a different type throws ClassCastException.
        return getPrefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // sees the value, but a crash right after may lose it.
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        // With a default of 0, a stored 0 and a missing key read alike.
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return getPrefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key reads as "" rather than null.
        return getPrefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }
}
