/*
 * The logging surface the SDK calls; BaseLogger and the context wrappers implement it.
 * forceLogUpload has an empty default, so an app's own Logger only needs the five message methods.
 */
package com.allatro.android.logger;

/**
 * Logger of the mobile-key SDK. The app hands its own implementation to the SDK; the SDK wraps it so that
 * every line is also written to the SDK's log file, which {@link #forceLogUpload()} sends to the backend.
 */
public interface Logger {

    void debug(String message);

    void info(String message);

    void warning(String message);

    void error(String message);

    void error(String message, Throwable throwable);

    /**
     * Uploads the lines written so far. A logger that keeps no log file has nothing to upload.
     */
    default void forceLogUpload() {
    }
}
