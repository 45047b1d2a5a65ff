/*
 * Maps each Logger level to an android.util.Log priority and prefixes the message with the
 * application id, so "ok" from app "x" reaches the LogWriter as "[x] ok"; forceLogUpload goes
 * straight to the writer.
 */
package com.allatro.android.logger

import android.util.Log

/**
 * Writes every line, tagged with the application id, to the log writer.
 */
open class BaseLogger(private val applicationId: String, private val logWriter: LogWriter) : Logger {

    override fun debug(message: String) = write(Log.DEBUG, message, null)

    override fun info(message: String) = write(Log.INFO, message, null)

    override fun warning(message: String) = write(Log.WARN, message, null)

    override fun error(message: String) = write(Log.ERROR, message, null)

    override fun error(message: String, throwable: Throwable?) = write(Log.ERROR, message, throwable)

    override fun forceLogUpload() = logWriter.forceUpload()

    private fun write(level: Int, message: String, throwable: Throwable?) =
        logWriter.write(level, "[$applicationId] $message", throwable)
}
