/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by string, so
 * every caller shares one store and one default per type.
 */
package com.zalnelor.chat_invisible.addons;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's shared preferences. Unset values read as false, 0 or "", except
 * getBoolTrue, which reads an unset value as true.
 */
public class Preferences {
    /**
     * Looked up on each call rather than cached; any Context of the app gives the same store.
     */
    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBool(Context context, String key) {
        return get(context).getBoolean(key, false);
    }

    public static boolean getBoolTrue(Context context, String key) {
        return get(context).getBoolean(key, true);
    }

    public static int getInt(Context context, String key) {
        return get(context).getInt(key, 0);
    }

    /**
     * A missing long reads as 0, which Constants.getTimeLock turns into 10000.
     */
    public static long getLong(Context context, String key) {
        return get(context).getLong(key, 0);
    }

    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    /**
     * apply() updates memory at once and writes to disk in the background without reporting
     * failure, so a read right after a save already sees the new value.
     */
    public static void saveBool(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void saveInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static void saveLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static void saveString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
