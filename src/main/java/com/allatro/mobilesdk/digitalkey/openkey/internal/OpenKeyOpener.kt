/*
 * Unlocks a door through the OpenKey SDK in two stages: first it initializes the shared manager or
 * refreshes its keys, then it scans for one room and reports whether the lock opened. Both stages
 * run on the Android main thread and drive Rx sources from wrapped SDK callbacks. The provider's
 * initialization flag is cleared after a successful first stage and set again on any
 * initialization failure, so the next attempt re-initializes. Errors from either stage are folded
 * into an unsuccessful OpenKeyUnlockResult.
 */
package com.allatro.mobilesdk.digitalkey.openkey.internal

import android.app.Application

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.InfiniteLockOpener

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class OpenKeyOpener(
    private val application: Application,
    private val openKeyInstanceProvider: OpenKeyInstanceProvider,
    ioScheduler: Scheduler = Schedulers.io(),
) : InfiniteLockOpener<OpenKeyMaterial, OpenKeyUnlockResult>(RETRY_DELAY_MS, ioScheduler) {

    override fun startOpening(
        vendorKey: OpenKeyMaterial,
        logger: Logger
    ): Single<OpenKeyUnlockResult> {
        // Deferred so that a missing room surfaces as an error of the returned Single on
        // subscription, not as a throw while the Single is built; with no room the error skips the
        // inner onErrorReturn.
        return Single.defer {
            startOpening(
                vendorKey = vendorKey,
                locationName = requireNotNull(vendorKey.rooms.firstOrNull()) { "Room information is " +
                        "missing" },
                logger = logger
            )
        }
    }

    override fun startOpening(
        vendorKey: OpenKeyMaterial,
        locationName: String,
        logger: Logger
    ): Single<OpenKeyUnlockResult> {
        // Stage one completes on init success, on a failed key check or on a key response; only an
        // init failure fails it, while a successful key check waits for the key response.
        return Completable.create { emitter ->
            val callback = GlobalOpenKeyCallback.wrap(object : EmptyOpenKeyCallBack(logger) {
                override fun initializationSuccess() {
                    super.initializationSuccess()
                    emitter.onComplete()
                }

                override fun initializationFailure(errorDescription: String?) {
                    super.initializationFailure(errorDescription)
                    // tryOnError drops the error if the emitter has already finished, instead of
                    // sending it to the global Rx error handler.
                    emitter.tryOnError(InitializationFailedException("Init failure. $errorDescription"))
                }

                override fun isKeyAvailable(
                    success: Boolean,
                    errorDescription: String?
                ) {
                    super.isKeyAvailable(success, errorDescription)
                    // Key retrieval errors are ignored; opening proceeds with cached keys.
                    if (!success) emitter.onComplete()
                }

                override fun getOKCandOkModuleMobileKeysResponse(
                    availableRooms: ArrayList<String>?,
                    isDeviceFound: Boolean
                ) {
                    super.getOKCandOkModuleMobileKeysResponse(
                        availableRooms,
                        isDeviceFound
                    )
                    // Key retrieval errors are ignored; opening proceeds with cached keys.
                    emitter.onComplete()
                }

            })
            // The flag is true for a new manager, after a failure, or when the app id changed; in
            // the last case getInstance also re-creates the manager.
            if (openKeyInstanceProvider.isInitializationRequired(vendorKey.appId)) {
                logger.debug("Init required")
                openKeyInstanceProvider.getInstance(
                    application,
                    vendorKey.appId
                ).initialize(callback)
            } else {
                logger.debug("Init not required. Just refresh keys")
                openKeyInstanceProvider.getInstance(
                    application,
                    vendorKey.appId
                ).getKey(callback)
            }
        }.doOnComplete {
            // getInstance has just cached this app id, so clearing the flag takes effect here.
            openKeyInstanceProvider.setInitializationRequired(vendorKey.appId, false)
        }.doOnError {
            openKeyInstanceProvider.setInitializationRequired(vendorKey.appId, true)
        }.subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .andThen(
                Single.create<Boolean> { source ->
                    logger.debug("Start scanning for [$locationName]")
                    // Stage two succeeds with the SDK's lockOpened value when scanning stops, so a
                    // lock that stays shut arrives as success=false without an error.
                    val callback = GlobalOpenKeyCallback.wrap(object : EmptyOpenKeyCallBack(logger) {
                        override fun initializationFailure(errorDescription: String?) {
                            super.initializationFailure(errorDescription)
                            // An init failure during scanning forces a full initialize on the next
                            // attempt.
                            openKeyInstanceProvider.setInitializationRequired(vendorKey.appId, true)
                            source.tryOnError(
                                InitializationFailedException(errorDescription.orEmpty())
                            )
                        }

                        override fun stopScan(
                            lockOpened: Boolean,
                            errorDescription: String?
                        ) {
                            super.stopScan(lockOpened, errorDescription)
                            // If an init failure has already failed the source, Rx ignores this
                            // later success.
                            source.onSuccess(lockOpened)
                        }
                    })
                    openKeyInstanceProvider.getInstance(
                        application,
                        vendorKey.appId
                    ).startScanning(
                        callback,
                        locationName
                    )
                }
            )
            .map { OpenKeyUnlockResult(success = it) }
            .onErrorReturn { OpenKeyUnlockResult(success = false, exception = it) }
            .doOnEvent { result, error ->
                if (result?.exception != null) {
                    // After onErrorReturn, failures arrive here as results that carry their
                    // exception.
                    logger.error("Scanning failure", result.exception)
                } else if (error != null) {
                    logger.error("Scanning failure", error)
                }
            }
    }

    /**
     * Maps each error straight back to an error, so no error is turned into a retry signal.
     */
    override fun retryFunction(errors: Flowable<out Throwable>, logger: Logger): Flowable<out Any> =
        errors.flatMap { Flowable.error<Any>(it) }

    /**
     * Example: an InitializationFailedException, thrown directly or as a cause, gives
     * UNLOCK_FAIL_KEY_REVOKED; a scan that stops with lockOpened false gives UNLOCK_FAIL.
     */
    override fun mapUnlockResultFunc(vendorOpeningResult: OpenKeyUnlockResult): UnlockResult {
        return if (vendorOpeningResult.success) {
            UnlockResult.UNLOCK_SUCCESS
        } else if (vendorOpeningResult.exception is InitializationFailedException || vendorOpeningResult.exception?.cause is InitializationFailedException) {
            UnlockResult.UNLOCK_FAIL_KEY_REVOKED
        } else {
            UnlockResult.UNLOCK_FAIL
        }
    }

    companion object {
        /**
         * 2000 ms, passed to InfiniteLockOpener as its retry delay.
         */
        private const val RETRY_DELAY_MS = 2000L
    }
}
