/*
 * Receives upload outcomes from the Archivarius log uploader and writes them to logcat under one
 * tag: successes at info level, failures at warning level with the error's stack trace.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import android.util.Log
import com.allatro.android.archivarius.ArchivariusAnalytics

/**
 * Reports log uploads to logcat.
 */
internal class DefaultArchivariusAnalytics : ArchivariusAnalytics.Analytics {

    override fun onLogUploaded(logName: String) {
        Log.i(TAG, "Log '$logName' uploaded")
    }

    override fun onLogUploadFailed(logName: String, error: Throwable) {
        Log.w(TAG, "Log '$logName' not uploaded", error)
    }

    private companion object {
        const val TAG = "Archivarius"
    }
}
