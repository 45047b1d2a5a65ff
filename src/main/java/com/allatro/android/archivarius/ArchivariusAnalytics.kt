/*
 * Holds the listener that Archivarius tells about each file upload; init replaces it, and
 * @Volatile lets the upload thread see the change.
 */
package com.allatro.android.archivarius

/**
 * The process-wide listener for the outcome of log uploads.
 */
object ArchivariusAnalytics {

    interface Analytics {
        fun onLogUploaded(logName: String)

        fun onLogUploadFailed(logName: String, error: Throwable)
    }

    @Volatile
    var analytics: Analytics? = null
        private set

    @JvmStatic
    fun init(analytics: Analytics) {
        this.analytics = analytics
    }
}
