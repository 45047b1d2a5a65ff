/*
 * The sink that BaseLogger writes every prefixed line to; forceUpload asks it to send what it
 * holds.
 */
package com.allatro.android.logger;

/**
 * Where the SDK's own log lines go (the log file that is uploaded, or logcat only).
 */
public interface LogWriter {

    /**
     * @param level one of android.util.Log's priorities
     */
    void write(int level, String line, Throwable throwable);

    void forceUpload();
}
