/*
 * On a crash it logs the throwable, passes it to the installed ActivityAccess, and then calls the
 * handler that was the default when this one was built.
 */
package com.tornelia.icedroidplus.core.utility;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;

/**
 * Logs a crash and has it recorded, then hands it on to the handler that was in place before.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public UncaughtExceptionHandler(Context context) {
        // Read at construction, so this object must be built before being installed as the
        // default, or it would hand crashes to itself.
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        IceLogger.e("Crash", "Uncaught exception in " + thread.getName(), throwable);
        ActivityAccess.getInstance().recordException(throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
