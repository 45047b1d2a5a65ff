/*
 * Registers downloaded OpenKey key material with the vendor SDK and records its rooms as locks.
 * The material arrives as JSON and is parsed with Gson into OpenKeyMaterial, and validation only
 * checks that an auth code is present. Saving runs in a fixed order: authenticate with the auth
 * code, write the raw JSON to the keystore on the io scheduler, initialize the SDK on the main
 * thread, then replace the reservation's locks. The provider's per-appId initialization-required
 * flag is shared state: it is set before authentication, cleared when initialization succeeds and
 * set again when initialization fails.
 */
package com.allatro.mobilesdk.digitalkey.openkey.internal

import android.app.Application
import com.google.gson.Gson
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletSdkWrapperImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.openkey.sdk.api.response.session.SessionResponse
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Binds the shared no-wallet flow to OpenKeyMaterial; ioScheduler defaults to Schedulers.io() and
 * is used for both the keystore write and the lock replacement.
 */
internal class OpenKeySdkWrapper(
    private val application: Application,
    internal val openKeyProvider: OpenKeyInstanceProvider,
    private val gson: Gson,
    private val keyManager: KeyManager,
    lockOpener: OpenKeyOpener,
    keystore: Keystore,
    keyDownloader: KeyMaterialDownloader,
    logger: Logger,
    private val ioScheduler: Scheduler = Schedulers.io()
) : NoWalletSdkWrapperImpl<OpenKeyMaterial>(
    lockOpener,
    keystore,
    keyDownloader,
    logger
) {

    /**
     * Throws IllegalArgumentException with "Invalid auth code" when the parsed auth code is empty
     * or whitespace only; parse errors from mapKeyInfoToVendorKey pass through unchanged.
     */
    override fun validateKeyMaterial(keyMaterial: String) {
        val keyMaterialConverted = mapKeyInfoToVendorKey(keyMaterial)
        val authCode = keyMaterialConverted.authCode
        require(authCode.isNotBlank()) { "Invalid auth code" }
    }

    /**
     * Plain Gson deserialization; malformed JSON makes Gson throw JsonSyntaxException instead of
     * returning an object.
     */
    override fun mapKeyInfoToVendorKey(keyMaterial: String): OpenKeyMaterial {
        return gson.fromJson(keyMaterial, OpenKeyMaterial::class.java)
    }

    /**
     * The Completable finishes only after every stage succeeds, and an error from authentication,
     * the keystore write, initialization or the lock replacement ends the chain; a failure after
     * the keystore write leaves the JSON already saved.
     */
    override fun saveKeyMaterialRx(allatroKey: AllatroKey, keyMaterial: String): Completable {
        return Single.create<OpenKeyMaterial> { emitter ->
            val vendorKey = mapKeyInfoToVendorKey(keyMaterial)
            val authCode = vendorKey.authCode
            logger.debug("Auth start, room=${vendorKey.rooms.joinToString()}")

            // Configuration has changed - must initialize again
            openKeyProvider.setInitializationRequired(vendorKey.appId, true)

            // Auth with OpenKey
            openKeyProvider.getInstance(application, vendorKey.appId)
                .authenticate(
                    authCode,
                    GlobalOpenKeyCallback.wrap(
                        object : EmptyOpenKeyCallBack(logger) {
                            override fun sessionResponse(sessionResponse: SessionResponse?) {
                                logger.debug("Auth complete, sessionResponse=$sessionResponse")
                                // A null response, or any success value other than true, counts as
                                // failure; tryOnError drops a callback that arrives after the
                                // subscriber has disposed instead of sending it to RxJava's global
                                // error handler.
                                if (sessionResponse?.success == true) {
                                    emitter.onSuccess(vendorKey)
                                } else {
                                    logger.warning("Auth complete, bad response")
                                    emitter.tryOnError(IllegalStateException("bad response"))
                                }
                            }

                            // Either value may be null and then appears as "null" in the message,
                            // e.g. "null/timeout".
                            override fun sessionFailure(errorDescription: String?, errorCode: String?) {
                                logger.warning("Auth complete, $errorCode/$errorDescription")
                                emitter.tryOnError(
                                    IllegalStateException("$errorCode/$errorDescription")
                                )
                            }
                        }
                    ),
                    vendorKey.isLiveEnvironment
                )
        }
            .observeOn(ioScheduler)
            .doOnSuccess { saveKeyMaterial(allatroKey.keystoreId, keyMaterial) }
            .flatMapCompletable { vendorKey ->
                val initSdk = Completable.create { emitter ->
                    openKeyProvider.getInstance(application, vendorKey.appId)
                        .initialize(
                            GlobalOpenKeyCallback.wrap(
                                object : EmptyOpenKeyCallBack(logger) {
                                    // Clearing the flag records that this appId no longer needs
                                    // initialization, and it happens before the emitter completes.
                                    override fun initializationSuccess() {
                                        super.initializationSuccess()
                                        openKeyProvider.setInitializationRequired(vendorKey.appId, false)
                                        emitter.onComplete()
                                    }

                                    override fun getOKCandOkModuleMobileKeysResponse(
                                        availableRooms: ArrayList<String>?,
                                        isDeviceFound: Boolean
                                    ) {
                                        super.getOKCandOkModuleMobileKeysResponse(availableRooms, isDeviceFound)
                                        // This callback can also complete the stream, even without
                                        // initializationSuccess and without clearing the flag,
                                        // while a null or empty room list fails it. If both
                                        // callbacks fire, the emitter ignores the second terminal
                                        // call.
                                        if (availableRooms.isNullOrEmpty()) {
                                            emitter.tryOnError(
                                                IllegalStateException("Init failure. No available rooms")
                                            )
                                        } else {
                                            emitter.onComplete()
                                        }
                                    }

                                    // Sets the flag again so the next attempt reinitializes; a
                                    // null description gives an exception with an empty message.
                                    override fun initializationFailure(errorDescription: String?) {
                                        super.initializationFailure(errorDescription)
                                        openKeyProvider.setInitializationRequired(vendorKey.appId, true)
                                        emitter.tryOnError(IllegalStateException(errorDescription.orEmpty()))
                                    }
                                }
                            )
                        )
                }
                    .subscribeOn(AndroidSchedulers.mainThread())

                // Reservation rooms become non-common locks, followed by common areas as common
                // locks, and null lists count as empty. Example: rooms ["101"] and commonAreas
                // ["Gym"] give two OPEN_KEY locks, "101" with isCommonArea false and "Gym" with
                // true.
                val storeLocks = keyManager.replaceLocks(
                    allatroKey.reservationId,
                    vendorKey.reservationRooms.orEmpty().map {
                        AllatroLock(
                            lockName = it,
                            lockType = AllatroLockType.OPEN_KEY,
                            isCommonArea = false,
                            isDefaultLockAtLocation = false
                        )
                    } + vendorKey.commonAreas.orEmpty().map {
                        AllatroLock(
                            lockName = it,
                            lockType = AllatroLockType.OPEN_KEY,
                            isCommonArea = true,
                            isDefaultLockAtLocation = false
                        )
                    }
                ).subscribeOn(ioScheduler)

                // Initialize the SDK first, then save the rooms as locks
                initSdk.andThen(storeLocks)
            }
    }
}
