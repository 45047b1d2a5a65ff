/*
 * Provides static wrappers over android.util.Log behind one global switch; null messages are
 * logged as the text "null" through String.valueOf.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.util.Log;

/**
 * The app's log: debug and warning lines only while logging is enabled, errors always.
 */
public class IceLogger {

    /**
     * False until set, and read on every call, so switching it affects only later lines.
     */
    public static boolean isLoggingEnabled;

    public static void d(String tag, String msg) {
        if (isLoggingEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isLoggingEnabled) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (isLoggingEnabled) Log.w(tag, String.valueOf(msg), t);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /** For loggers that pass a level (0 verbose, 1 info, 2 warning, 3 error). */
    public static void log(int level, String tag, String msg, Throwable t) {
        // Level 3 and above log as errors, 2 as a warning, and anything lower (0, 1 or negative)
        // as debug, so level 1 never reaches Log.i.
        if (level >= 3) e(tag, msg, t);
        else if (level == 2) w(tag, msg, t);
        else d(tag, msg);
    }
}
