/*
 * Wraps a DigitalKeyWithRx, passing the key id straight through and adding logging side effects to
 * both scan streams without changing what they emit.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Observable

/**
 * Logs the scanning of a digital key and uploads the log when a scan ends.
 */
internal class DigitalKeyLoggingWrapper(
    private val key: DigitalKeyWithRx,
    private val lockType: AllatroLockType,
    private val reservationId: String,
    private val logger: Logger
) : DigitalKeyWithRx {

    override fun getKeyId(): String = key.getKeyId()

    override fun startScanning(): Observable<UnlockResult> = logged(key.startScanning(), "")

    override fun startScanningAtLocation(locationName: String): Observable<UnlockResult> =
        logged(key.startScanningAtLocation(locationName), " at '$locationName'")

    /**
     * The side effects are attached only to the returned Observable, so nothing is logged until it
     * is subscribed; where is either empty or " at '<name>'", and it is spliced into every
     * message.
     */
    private fun logged(scanning: Observable<UnlockResult>, where: String): Observable<UnlockResult> = scanning
        .doOnSubscribe { logger.info("Start scanning$where with $lockType key '${key.getKeyId()}' of reservation '$reservationId'") }
        .doOnNext { logger.info("Unlock result$where: $it") }
        .doOnError { logger.error("Scanning$where failed", it) }
        .doFinally {
            logger.info("Scanning$where stopped")
            logger.forceLogUpload()
        }
}
