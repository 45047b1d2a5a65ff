/*
 * Wraps the LEGIC mobile SDK manager so that starting it, registering and unregistering the wallet
 * with the backend, and checking and activating BLE each become an RxJava Completable. Steps that
 * end in a backend callback attach a one-off RegistrationListener subclass, send the SDK request,
 * and complete or fail when the matching event arrives. The listener is then detached. All methods
 * share one sdk instance, its listener registry and the credentials held in settings.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.init

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSdkError
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSdkWrapper
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSdkWrapperImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSettings
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicMobileSdkRegistrationEventListener
import com.legic.mobile.sdk.api.types.LcConfirmationMethod
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.RfInterface
import io.reactivex.Completable
import io.reactivex.subjects.CompletableSubject

internal class DormakabaSdkInitWrapperImpl(
    private val dormakabaBlacklistKeyManager: DormakabaBlacklistKeyManager,
    private val sdk: LegicMobileSdkManager,
    private val settings: DormakabaSettings,
    private val logger: Logger,
) : DormakabaSdkInitWrapper {

    override fun isSdkStarted(): Boolean = sdk.isStarted

    @Throws(LegicMobileSdkException::class)
    override fun isRegisteredToBackend(): Boolean = sdk.isRegisteredToBackend

    /**
     * A new DormakabaSdkWrapperImpl is built on every read, each sharing the same sdk, blacklist
     * manager and logger.
     */
    override val sdkWrapper: DormakabaSdkWrapper
        get() = DormakabaSdkWrapperImpl(dormakabaBlacklistKeyManager, sdk, logger)

    override fun startSdk(): Completable = Completable
        .fromCallable {
            // The work runs only on subscription, and this check makes repeated subscriptions just
            // log instead of calling start twice.
            if (!sdk.isStarted) {
                logger.info("Dormakaba SDK is not started - starting")
                sdk.start(
                    settings.walletId,
                    settings.walletUserName,
                    settings.walletPassword,
                    settings.serverUrl,
                )
            } else {
                logger.info("Dormakaba SDK is already started")
            }
        }

    override fun startRegistration(appInstall: AllatroAppInstall): Completable = Completable
        .defer {
            val sdkStartRegistrationSubject = CompletableSubject.create()
            val registrationListener = object : RegistrationListener(logger) {
                override fun backendRegistrationStartDoneEvent(sdkStatus: LegicMobileSdkStatus) {
                    if (sdkStatus.isSuccess) {
                        sdkStartRegistrationSubject.onComplete()
                    } else {
                        sdkStartRegistrationSubject.onError(
                            DormakabaSdkError("Dormakaba registration start failed", sdkStatus)
                        )
                    }
                }
            }
            // The listener is attached before the request is sent, so the start-done event cannot
            // arrive while nothing is listening.
            sdk.registerForRegistrationEvents(registrationListener)

            // The registration id joins the wallet id and the install id with a hyphen, for
            // example "w1" and "42" give "w1-42". Only BLE is requested, with no confirmation
            // method.
            sdk.initiateRegistration(
                "${settings.walletId}-${appInstall.appInstallId}",
                listOf(RfInterface.BLE),
                LcConfirmationMethod.NONE
            )

            // doOnEvent fires on both completion and error, so the listener is removed whichever
            // outcome the backend reports.
            sdkStartRegistrationSubject.doOnEvent { sdk.unregisterForRegistrationEvents(registrationListener) }
        }

    override fun finishRegistration(token: String): Completable = Completable
        .defer {
            val sdkRegistrationFinishedSubject = CompletableSubject.create()
            val registrationListener = object : RegistrationListener(logger) {
                override fun backendRegistrationFinishedDoneEvent(sdkStatus: LegicMobileSdkStatus) {
                    if (sdkStatus.isSuccess) {
                        sdkRegistrationFinishedSubject.onComplete()
                    } else {
                        sdkRegistrationFinishedSubject.onError(
                            DormakabaSdkError("Dormakaba registration finish failed", sdkStatus)
                        )
                    }
                }
            }
            sdk.registerForRegistrationEvents(registrationListener)

            // The outcome of this call arrives through backendRegistrationFinishedDoneEvent on the
            // listener attached just above.
            sdk.register(token)

            sdkRegistrationFinishedSubject.doOnEvent { sdk.unregisterForRegistrationEvents(registrationListener) }
        }

    override fun activateBleInterface(): Completable = Completable
        .fromAction {
            // Activation happens only when BLE is supported and not already active. An unsupported
            // device completes without an error here.
            if (sdk.isRfInterfaceSupported(RfInterface.BLE) && !sdk.isRfInterfaceActive(RfInterface.BLE)) {
                sdk.activateRfInterface(RfInterface.BLE)
            }
        }

    override fun checkIfBleIsSupported(): Completable = Completable
        .fromAction {
            // The addressing mode is set before the support check. The error call throws an
            // IllegalStateException, which fromAction turns into onError.
            sdk.lcProjectAddressingMode = true
            val bleSupported = sdk.isRfInterfaceSupported(RfInterface.BLE)
            if (!bleSupported) {
                error("Dormakaba discovered that BLE is not supported")
            }
        }

    override fun destroy(): Completable = Completable
        .create { emitter ->
            val listener = object : RegistrationListener(logger) {
                // The listener removes itself on the first unregister-done event. The isDisposed
                // check keeps results from being emitted to a subscriber that has already gone.
                override fun backendUnregisterDoneEvent(sdkStatus: LegicMobileSdkStatus) {
                    sdk.unregisterForRegistrationEvents(this)
                    if (!emitter.isDisposed) {
                        if (sdkStatus.isSuccess) {
                            emitter.onComplete()
                        } else {
                            emitter.onError(
                                DormakabaSdkError("Dormakaba unregister failed", sdkStatus)
                            )
                        }
                    }
                }
            }
            // This is attached before unregister for the same reason as in startRegistration.
            sdk.registerForRegistrationEvents(listener)
            sdk.unregister()
        }

    /**
     * Logs and ignores all three backend events, so each subclass overrides only the event it
     * waits for. The other events still reach it and are logged as ignored.
     */
    private open class RegistrationListener(private val logger: Logger) : LegicMobileSdkRegistrationEventListener {

        override fun backendUnregisterDoneEvent(sdkStatus: LegicMobileSdkStatus) {
            logger.info("[IGNORED] Dormakaba ignored backendUnregisterDoneEvent event")
            // ignore
        }

        override fun backendRegistrationFinishedDoneEvent(sdkStatus: LegicMobileSdkStatus) {
            logger.info("[IGNORED] Dormakaba ignored backendRegistrationFinishedDoneEvent event")
            // ignore
        }

        override fun backendRegistrationStartDoneEvent(sdkStatus: LegicMobileSdkStatus) {
            logger.info("[IGNORED] Dormakaba ignored backendRegistrationStartDoneEvent event")
            // ignore
        }
    }
}
