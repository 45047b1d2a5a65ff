/*
 * Sends each line twice: straight to logcat under the tag AllatroSdk with any stack trace
 * appended, and to Archivarius, which writes it to its file on a background thread; forceUpload
 * starts an upload.
 */
package com.allatro.android.logger

import android.util.Log
import com.allatro.android.archivarius.Archivarius

/**
 * Writes to logcat and to the Archivarius log file, which forceUpload sends to the backend.
 */
class ArchivariusLogWriter(private val archivarius: Archivarius) : LogWriter {

    override fun write(level: Int, line: String, throwable: Throwable?) {
        Log.println(level, TAG, line + (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: ""))
        archivarius.log(level, line, throwable)
    }

    override fun forceUpload() = archivarius.upload()

    private companion object {
        const val TAG = "AllatroSdk"
    }
}
