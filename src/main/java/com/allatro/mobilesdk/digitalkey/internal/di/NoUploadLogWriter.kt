/*
 * Writes each log line to logcat under the AllatroSdk tag at the caller's priority, with any
 * throwable's stack trace on the next line. Nothing is kept, so forcing an upload does nothing.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import android.util.Log
import com.allatro.android.logger.LogWriter

/**
 * Log writer for apps that turned the log upload off: lines go to logcat only.
 */
internal class NoUploadLogWriter : LogWriter {

    override fun write(level: Int, line: String, throwable: Throwable?) {
        Log.println(level, "AllatroSdk", line + (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
    }

    override fun forceUpload() = Unit
}
