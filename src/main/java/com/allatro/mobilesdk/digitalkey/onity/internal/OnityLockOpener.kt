/*
 * Opens an Onity lock through DKFramework as one RxJava Single. The opener first makes sure the
 * framework can act for the key, then scans, takes the first device emitted and asks the framework
 * to open it. If this key's auth code is cached and the framework has already authorized with the
 * server, it only syncs credentials; otherwise it resets and authorizes again. Every error becomes
 * an OnityUnlockResult instead of a failed Single, and retryFunction decides which errors to
 * re-emit and which to rethrow. The keystore is shared by opening and retrying: clearing it forces
 * a fresh authorization on the next attempt.
 */
package com.allatro.mobilesdk.digitalkey.onity.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.InfiniteLockOpener
import com.utc.fs.trframework.TRDevice
import com.utc.fs.trframework.TRError
import com.utc.fs.trframework.TRFrameworkError.*
import com.utc.fs.trframework.TRSyncType.TRSyncTypeCredentials
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class OnityLockOpener(
    private val keystore: OnityAuthCodeCache,
    private val dkFramework: DKFramework,
    ioScheduler: Scheduler = Schedulers.io()
) : InfiniteLockOpener<OnityKey, OnityUnlockResult>(
    RETRY_DELAY_MS,
    ioScheduler
) {
    companion object {
        /**
         * Passed to InfiniteLockOpener as its first constructor argument, next to the io
         * scheduler.
         */
        private const val RETRY_DELAY_MS: Long = 2000L
    }

    /**
     * A failure maps to UNLOCK_FAIL_KEY_REVOKED only when the exception is a framework exception
     * carrying one of the five listed codes. Any other exception type or code, including a null
     * exception, maps to UNLOCK_FAIL.
     */
    override fun mapUnlockResultFunc(vendorOpeningResult: OnityUnlockResult): UnlockResult =
        if(vendorOpeningResult.success) {
            UnlockResult.UNLOCK_SUCCESS
        } else if (
            vendorOpeningResult.exception is OnityException.OnityFrameworkException
            && (vendorOpeningResult.exception.error.errorCode == TRFrameworkErrorUndefined
            || vendorOpeningResult.exception.error.errorCode == TRFrameworkErrorInitFailureIncorrectPassword
            || vendorOpeningResult.exception.error.errorCode == TRFrameworkErrorIncorrectPinCode
            || vendorOpeningResult.exception.error.errorCode == TRFrameworkErrorBadPin
            || vendorOpeningResult.exception.error.errorCode == TRFrameworkErrorAuthorizationInvalidated)) {
            UnlockResult.UNLOCK_FAIL_KEY_REVOKED
        } else {
            UnlockResult.UNLOCK_FAIL
        }

    override fun startOpening(vendorKey: OnityKey, logger: Logger): Single<OnityUnlockResult> =
        Completable.create { emitter ->
            val authCode = vendorKey.authCode
            val locations = vendorKey.locations
            // A cached key alone is not enough: if the framework has lost its server
            // authorization, this takes the reset-and-authorize branch.
            if (keystore.isCached(vendorKey) && dkFramework.hasAuthorizedWithServer()) {
                logger.debug("Authorized already with locations=[$locations]")
                // Uses a credentials sync with force set to false. The completion callback always
                // completes the emitter, so scanning starts whether or not the sync succeeded.
                dkFramework.updateKey(
                    force = false,
                    syncType = TRSyncTypeCredentials,
                    delegate = object : DKFramework.SyncCompleteDelegate {
                        override fun onComplete(didPerformSync: Boolean, error: TRError?) {
                            if (error != null) {
                                logger
                                    .error("Sync failed",
                                        OnityException.OnityFrameworkException(error))
                            }
                            // A failed sync does not stop the opening attempt
                            emitter.onComplete()
                        }
                    })
            } else {
                logger.debug("Auth start locations=[$locations]")
                // Resets the framework before authorizing with this key's auth code.
                dkFramework.resetFramework()
                dkFramework.authorize(authCode, object : DKFramework.ErrorDelegate {
                    override fun onComplete(error: TRError?) {
                        // TRFrameworkErrorSyncActive counts as success here: the key is cached and
                        // the chain goes on to scanning.
                        if (error != null && error.errorCode != TRFrameworkErrorSyncActive) {
                            logger.warning("Auth complete, error=$error")
                            emitter.tryOnError(OnityException.OnityFrameworkException(error))
                        } else {
                            logger.debug("Auth complete, error=$error")
                            // Caching the key sends the next attempt for the same key down the
                            // sync-only branch, as long as the framework still reports server
                            // authorization.
                            keystore.store(vendorKey)
                            emitter.onComplete()
                        }
                    }
                })
            }
        }
            .andThen(Observable.create<TRDevice> { emitter ->
                dkFramework.startScanning(
                    object : DKFramework.VoidDelegate {
                        override fun onComplete() {
                            logger.debug("Scan started")
                        }
                    },
                    object : DKFramework.VoidDelegate {
                        override fun onComplete() {
                            logger.debug("Scan finished")
                            emitter.onComplete()
                        }
                    },
                    object : DKFramework.ErrorDelegate {
                        // A scan refusal with no error object becomes OnityAuthorizationException.
                        // retryFunction answers it by clearing the keystore, so the next attempt
                        // authorizes again.
                        override fun onComplete(error: TRError?) {
                            if (error == null) {
                                emitter.tryOnError(
                                    OnityException.OnityAuthorizationException(
                                        "TRFramework is not authorized or has no credentials, " +
                                                "cannot start scan now"
                                    )
                                )
                            } else {
                                emitter.tryOnError(OnityException.OnityFrameworkException(error))
                            }
                        }
                    },
                    object : DKFramework.DeviceListDelegate {
                        override fun onComplete(list: List<TRDevice>) {
                            logger.debug("Scan discovered [${list.size}] devices")
                            // Each discovered list is emitted in the order given by the RSSI
                            // comparator. Because firstOrError keeps only the first item, the
                            // first device of the first reported list is the one opened.
                            for (device in list.sortedWith(TRDevice.getRssiComparator(false))) {
                                emitter.onNext(device)
                            }
                        }
                    }
                )
                // firstOrError disposes the upstream once it takes a device, and that disposal
                // runs this cancellable and stops the scan. If the scan finishes with no device,
                // firstOrError fails with NoSuchElementException, which onErrorReturn turns into a
                // failed result.
                emitter
                    .setCancellable {
                        logger.debug("Scan canceled")
                        dkFramework.stopScanning()
                    }
            })
            .firstOrError()
            .flatMap { device ->
                Single.create<Boolean> { emitter ->
                    logger.debug("Request open $device")
                    // Succeeds with true when the open callback reports no error. Any error is
                    // wrapped as a framework exception, which the onErrorReturn below turns into
                    // OnityUnlockResult(false, error).
                    dkFramework.openDevice(
                        device,
                        object : DKFramework.ErrorDelegate {
                            override fun onComplete(error: TRError?) {
                                if (error == null) {
                                    emitter.onSuccess(true)
                                } else {
                                    emitter.tryOnError(OnityException.OnityFrameworkException(error))
                                }
                            }
                        })
                }
            }
            .map { OnityUnlockResult(it) }
            .onErrorReturn { OnityUnlockResult(false, it) }


    /**
     * Sorts each error into one of three outcomes. Authorization exceptions and
     * TRFrameworkErrorAuthorizationInvalidated are re-emitted after 500 ms, with the keystore
     * cleared. The listed communication, cancellation, pending, time and timeout codes are
     * re-emitted at once. Everything else is rethrown.
     */
    override fun retryFunction(
        errors: Flowable<out Throwable>,
        logger: Logger
    ): Flowable<out Any> = errors.flatMap {
        when (it) {
            is OnityException.OnityAuthorizationException -> {
                // doOnSubscribe runs as soon as flatMap subscribes to this inner Flowable, so the
                // keystore is cleared before the 500 ms delay, not after it.
                Flowable
                    .just(it)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .doOnSubscribe {
                        //We dont have to retry with cache
                        keystore.reset()
                    }
            }
            is OnityException.OnityFrameworkException -> {
                // Gets the same handling as the authorization exception above: the cache is
                // cleared so that the next attempt takes the authorize branch.
                if(it.error.errorCode == TRFrameworkErrorAuthorizationInvalidated) {
                    Flowable
                        .just(it)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .doOnSubscribe {
                            //We dont have to retry with cache
                            keystore.reset()
                        }
                }
                else if (it.error.errorCode == TRFrameworkErrorDeviceCommunicationFailure
                    || it.error.errorCode == TRFrameworkErrorUserCancelled
                    || it.error.errorCode == TRFrameworkErrorDeviceCommandPending
                    || it.error.errorCode == TRFrameworkErrorDeviceConnectionFailure
                    || it.error.errorCode == TRFrameworkErrorDiscoveryCancelled
                    || it.error.errorCode == TRFrameworkErrorTimeValidationFailed
                    || it.error.errorCode == TRFrameworkErrorServerTimeout) {
                    Flowable.just(it)
                }else {
                    // Framework errors outside the listed codes are rethrown, including the
                    // incorrect password, pin and undefined codes that mapUnlockResultFunc reports
                    // as a revoked key.
                    Flowable.error<Any>(it)
                }
            }
            else -> Flowable.error<Any>(it)
        }
    }

}
