/*
 * Holds the strategy that Archivarius.upload asks for an uploader on each run; before init,
 * uploads send nothing, and @Volatile publishes the value across threads.
 */
package com.allatro.android.archivarius

import com.allatro.android.archivarius.uploaders.CloudLogUploader

/**
 * The process-wide choice of where Archivarius uploads its files.
 */
object ArchivariusStrategy {

    interface Strategy {
        fun logUploader(): CloudLogUploader
    }

    @Volatile
    var strategy: Strategy? = null
        private set

    @JvmStatic
    fun init(strategy: Strategy) {
        this.strategy = strategy
    }
}
