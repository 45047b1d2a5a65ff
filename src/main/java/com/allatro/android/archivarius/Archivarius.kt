/*
 * Keeps log lines on disk and hands closed files to the uploader of ArchivariusStrategy. All file
 * work runs in submission order on one daemon thread, so appends, the rename that closes
 * current.log and the uploads never overlap. upload first renames a non-empty current.log to
 * sdk-<millis>.log, then sends every other file in name order, deleting each sent one and
 * reporting each outcome to ArchivariusAnalytics.
 */
package com.allatro.android.archivarius

import android.content.Context
import android.util.Log
import com.allatro.android.archivarius.data.LogType
import java.io.File
import java.util.concurrent.Executors
import org.threeten.bp.Instant

/**
 * Keeps log lines in a file of the app and uploads the file with the uploader of the installed
 * [ArchivariusStrategy]. A file that fails to upload is kept and sent with the next upload.
 */
class Archivarius private constructor(private val dir: File) {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "archivarius").apply { isDaemon = true } }
    private val current = File(dir, CURRENT_FILE)

    fun log(level: Int, line: String, throwable: Throwable?) {
        // Formatted on the caller's thread, so the time stamp is the call time; a level missing
        // from LEVELS, e.g. Log.ASSERT, prints as "?".
        val text = "${Instant.now()} ${LEVELS.getOrElse(level) { "?" }} $line" +
            (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: "") + "\n"
        executor.execute { current.appendText(text) }
    }

    /**
     * Closes the current file and uploads every closed file in the background.
     */
    fun upload() {
        executor.execute {
            if (current.exists() && current.length() > 0) {
                current.renameTo(File(dir, "sdk-${System.currentTimeMillis()}.log"))
            }
            // With no strategy installed nothing is sent, and the closed files stay on disk for a
            // later upload.
            val uploader = ArchivariusStrategy.strategy?.logUploader() ?: return@execute
            dir.listFiles { file -> file.name != CURRENT_FILE }?.sortedBy { it.name }?.forEach { file ->
                try {
                    uploader.upload(file, LogType.SDK)
                    file.delete()
                    ArchivariusAnalytics.analytics?.onLogUploaded(file.name)
                } catch (e: Exception) {
                    ArchivariusAnalytics.analytics?.onLogUploadFailed(file.name, e)
                }
            }
        }
    }

    class Builder(private val context: Context) {
        fun build(): Archivarius = Archivarius(File(context.filesDir, "archivarius").apply { mkdirs() })
    }

    private companion object {
        const val CURRENT_FILE = "current.log"
        val LEVELS = mapOf(Log.VERBOSE to "V", Log.DEBUG to "D", Log.INFO to "I", Log.WARN to "W", Log.ERROR to "E")
    }
}
