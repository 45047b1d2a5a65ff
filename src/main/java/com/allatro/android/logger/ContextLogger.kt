/*
 * Wraps a Logger so that each message gains a bracketed prefix; the extension functions build the
 * common prefixes. Wrappers stack with the first-applied prefix first:
 * logger.withUserId("u").withTag("t") turns "hi" into "[userId=u] [t] hi" before the base logger
 * adds its own.
 */
package com.allatro.android.logger

/**
 * A logger that puts one "name=value" item before every message of the logger it wraps.
 */
internal class ContextLogger(private val base: Logger, private val item: String) : Logger {

    override fun debug(message: String) = base.debug("[$item] $message")

    override fun info(message: String) = base.info("[$item] $message")

    override fun warning(message: String) = base.warning("[$item] $message")

    override fun error(message: String) = base.error("[$item] $message")

    override fun error(message: String, throwable: Throwable?) = base.error("[$item] $message", throwable)

    /**
     * The prefix only concerns messages, so an upload goes straight to the wrapped logger.
     */
    override fun forceLogUpload() = base.forceLogUpload()
}

fun Logger.withReservationId(reservationId: String): Logger = ContextLogger(this, "reservationId=$reservationId")

fun Logger.withTag(tag: String): Logger = ContextLogger(this, tag)

fun Logger.withAppInstallId(appInstallId: String): Logger = ContextLogger(this, "appInstallId=$appInstallId")

fun Logger.withUserId(userId: String): Logger = ContextLogger(this, "userId=$userId")

/**
 * The same context loggers for callers that take them from an object.
 */
object LoggerWrapper {
    fun withReservationId(logger: Logger, reservationId: String): Logger = logger.withReservationId(reservationId)
}
