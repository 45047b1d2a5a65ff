/*
 * Offers static getters and setters over one private preferences file, looked up through the
 * application context on each call so that any context reaches the same file. Writes use apply(),
 * which updates the in-memory values at once and stores them to disk in the background, so a
 * following get already sees the new value.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small key/value store, kept in one SharedPreferences file.
 */
public class IceCache {

    private static final String PREFS_NAME = "IceCache";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static boolean get(Context context, String key, boolean defaultValue) {
        // Each key must be read with the type it was stored with; for example, get(context,
        // "weatherUnit", 0) after a boolean put makes SharedPreferences throw ClassCastException.
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static int get(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static long get(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
