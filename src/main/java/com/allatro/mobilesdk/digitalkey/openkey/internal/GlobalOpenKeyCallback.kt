/*
 * Gives the callbacks passed to the OpenKey SDK a single pass-through point. It also gives them a
 * base class that logs every OpenKeyCallBack answer at debug level. A caller subclasses
 * EmptyOpenKeyCallBack, overrides only the answers it acts on, and lets the rest fall through to
 * the log.
 */
package com.allatro.mobilesdk.digitalkey.openkey.internal

import com.allatro.android.logger.Logger
import com.openkey.sdk.api.response.session.SessionResponse
import com.openkey.sdk.interfaces.OpenKeyCallBack

/**
 * The one place the callbacks given to the OpenKey SDK pass through; they are handed on as they are.
 */
internal object GlobalOpenKeyCallback {
    /**
     * Returns the very instance it was given, so wrapping changes neither which methods run nor
     * their arguments.
     */
    fun wrap(callback: OpenKeyCallBack): OpenKeyCallBack = callback
}

/**
 * Logs every OpenKey answer; callers override the answers they wait for.
 */
internal open class EmptyOpenKeyCallBack(private val logger: Logger) : OpenKeyCallBack {

    /**
     * Null parameters from the SDK are logged as the text null, not rejected.
     */
    override fun sessionResponse(sessionResponse: SessionResponse?) = logger.debug("OpenKey session response: $sessionResponse")

    /**
     * The line is written as code, a slash, then description.
     */
    override fun sessionFailure(errorDescription: String?, errorCode: String?) =
        logger.debug("OpenKey session failure: $errorCode/$errorDescription")

    override fun initializationSuccess() = logger.debug("OpenKey initialization success")

    override fun initializationFailure(errorDescription: String?) = logger.debug("OpenKey initialization failure: $errorDescription")

    /**
     * Only logs. A subclass that waits for key availability must override this to act on success.
     */
    override fun isKeyAvailable(success: Boolean, errorDescription: String?) =
        logger.debug("OpenKey key available: $success $errorDescription")

    override fun getOKCandOkModuleMobileKeysResponse(availableRooms: ArrayList<String>?, isDeviceFound: Boolean) =
        logger.debug("OpenKey rooms: $availableRooms, device found: $isDeviceFound")

    /**
     * An override that needs the outcome can still call super to keep this log line.
     */
    override fun stopScan(lockOpened: Boolean, errorDescription: String?) =
        logger.debug("OpenKey scan stopped, lock opened: $lockOpened $errorDescription")
}
