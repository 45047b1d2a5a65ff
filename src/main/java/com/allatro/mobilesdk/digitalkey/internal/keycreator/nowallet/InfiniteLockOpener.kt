/*
 * Turns a single vendor opening attempt into an endless stream of UnlockResult values, one per
 * attempt. Subclasses supply the attempt (startOpening), the mapping of its vendor result
 * (mapUnlockResultFunc) and the retry policy (retryFunction). startScanningInternal chains them so
 * that each attempt is retried according to that policy, a failure that is not retried becomes
 * UNLOCK_FAIL, and the whole attempt is subscribed to again after the delay.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single

import java.util.concurrent.TimeUnit

/**
 * Opens a lock repeatedly until unsubscribed; each attempt emits one UnlockResult and the next
 * attempt starts delayForNextOpeningAttempt milliseconds later.
 */
internal abstract class InfiniteLockOpener<VendorKey, VendorOpeningResult>(
        private val delayForNextOpeningAttempt: Long,
        private val ioScheduler: Scheduler
) : NoWalletLockOpener<VendorKey> {

    abstract fun mapUnlockResultFunc(vendorOpeningResult: VendorOpeningResult): UnlockResult

    abstract fun startOpening(vendorKey: VendorKey, logger: Logger): Single<VendorOpeningResult>

    abstract fun retryFunction(errors: Flowable<out Throwable>, logger: Logger): Flowable<out Any>

    override fun startScanning(vendorKey: VendorKey, logger: Logger): Observable<UnlockResult> {
        return startScanningInternal(startOpening(vendorKey, logger), logger)
    }

    override fun startScanning(vendorKey: VendorKey, locationName: String, logger: Logger): Observable<UnlockResult> {
        return startScanningInternal(startOpening(vendorKey, locationName, logger), logger)
    }

    /**
     * By default locationName is ignored; subclasses may override this to open at a named
     * location.
     */
    open fun startOpening(vendorKey: VendorKey, locationName: String, logger: Logger): Single<VendorOpeningResult> {
        return startOpening(vendorKey, logger)
    }

    private fun startScanningInternal(startOpening: Single<VendorOpeningResult>, logger: Logger): Observable<UnlockResult> {

        // Logged once when the stream is built, not on each repeated attempt.
        logger.info("Key was found. Trying to open door")

        // Each item from retryFunction's flowable resubscribes the same startOpening Single. Once
        // that flowable stops, onErrorResumeNext turns the error into UNLOCK_FAIL, so no error
        // raised before that point ends the stream. repeatWhen then resubscribes after every
        // result: with delayForNextOpeningAttempt set to 2000, each result is followed by a 2 s
        // pause on RxJava's computation scheduler before the next attempt.
        return startOpening
                .observeOn(ioScheduler)
                .doOnSuccess { logger.debug("Opening result: $it") }
                .map { mapUnlockResultFunc(it) }
                .doOnSuccess { logger.debug("Lock result is mapped into '$it'") }
                .retryWhen { errors ->
                    retryFunction(errors, logger)
                            .doOnNext { logger.debug("Lock opening will be retried") }
                            .doOnError { logger.debug("Lock opening will NOT be retried") }
                }
                .onErrorResumeNext(Single.just(UnlockResult.UNLOCK_FAIL))
                .doOnSuccess { logger.debug("Lock scanning is completed but will be repeated after a delay") }
                // Wait before the next attempt so a new opening doesn't start right after the previous one
                .repeatWhen { it.delay(delayForNextOpeningAttempt, TimeUnit.MILLISECONDS) }
                .toObservable()
                .doOnNext {
                    when (it!!) {
                        UnlockResult.UNLOCK_SUCCESS -> logger.info("Digital key scanning result: [SUCCESS]")
                        UnlockResult.UNLOCK_FAIL -> logger.info("Digital key scanning result: [FAIL]")
                        UnlockResult.UNLOCK_FAIL_KEY_REVOKED -> logger.info("Digital key scanning result: [REVOKED]")
                    }
                }
                .doOnError { logger.error("Digital key scanning error.") }

    }

}
