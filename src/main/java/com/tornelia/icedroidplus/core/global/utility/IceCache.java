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

    public static boolean get(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }
}
