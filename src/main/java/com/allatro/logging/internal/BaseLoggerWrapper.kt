/*
 * Each message goes first through BaseLogger, which prefixes the application id and writes to the
 * LogWriter, then unprefixed to the app's logger, so the app sees its own text while the SDK file
 * gets "[appId] text". forceLogUpload is inherited and only uploads the SDK's writer, never the
 * app's logger.
 */
package com.allatro.logging.internal

import com.allatro.android.logger.BaseLogger
import com.allatro.android.logger.LogWriter
import com.allatro.android.logger.Logger

/**
 * Writes every line to the SDK's log writer and hands it on to the app's own logger.
 */
internal class BaseLoggerWrapper(
    private val userLogger: Logger,
    applicationId: String,
    logWriter: LogWriter
) : BaseLogger(applicationId, logWriter) {

    override fun debug(message: String) {
        super.debug(message)
        userLogger.debug(message)
    }

    override fun info(message: String) {
        super.info(message)
        userLogger.info(message)
    }

    override fun warning(message: String) {
        super.warning(message)
        userLogger.warning(message)
    }

    override fun error(message: String) {
        super.error(message)
        userLogger.error(message)
    }

    override fun error(message: String, throwable: Throwable?) {
        super.error(message, throwable)
        userLogger.error(message, throwable)
    }
}
