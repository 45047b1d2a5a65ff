/*
 * Adapts the SDK's Logger to IceLogger under one tag. Info goes out as debug, so debug and info
 * show only while logging is enabled, while errors always show.
 */
package com.tornelia.icedroidplus.core.global.utility;

import com.allatro.android.logger.Logger;

/**
 * The logger the app hands to the mobile-key SDK: its lines go to the app's log.
 */
public class IceAllatroLogger implements Logger {

    /**
     * Every SDK line appears under this tag.
     */
    private static final String TAG = "AllatroSdk";

    @Override
    public void debug(String message) {
        IceLogger.d(TAG, message);
    }

    @Override
    public void info(String message) {
        IceLogger.d(TAG, message);
    }

    @Override
    public void warning(String message) {
        IceLogger.w(TAG, message);
    }

    @Override
    public void error(String message) {
        IceLogger.e(TAG, message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        IceLogger.e(TAG, message, throwable);
    }
}
