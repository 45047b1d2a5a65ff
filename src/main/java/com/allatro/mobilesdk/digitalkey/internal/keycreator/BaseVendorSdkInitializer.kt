/*
 * Brings a vendor lock SDK to a started, registered state and tears it down again, with subclasses
 * supplying the vendor-specific steps through the abstract methods. initialize starts the SDK if
 * needed, registers it unless it is already registered, then runs postRegistration; destroy
 * unregisters through performDestroy. A persisted destroy mark in LockSdkDestroyPersister links
 * the two paths: destroy sets it before anything else and clears it only once nothing remains
 * registered, so a destroy that could not finish is completed by the next initialize before it
 * registers again.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator

import com.assaabloy.mobilekeys.api.MobileKeysException
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException

import io.reactivex.Completable

internal abstract class BaseVendorSdkInitializer(
        val logger: Logger,
        private val lockSdkDestroyPersister: LockSdkDestroyPersister
) : VendorSdkInitializer {

    abstract fun isSdkStarted(): Boolean

    /**
     * Callers invoke this inside Completable.defer, so a thrown vendor exception reaches
     * subscribers as an error signal rather than escaping the call.
     */
    @Throws(MobileKeysException::class, LegicMobileSdkException::class)
    abstract fun isRegisteredToBackend(): Boolean

    abstract fun startSdk(): Completable

    abstract fun performRegistration(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable

    abstract fun performDestroy(): Completable

    abstract fun postRegistration(): Completable

    abstract fun getLockType(): AllatroLockType

    override fun initialize(
            apiClient: KeyCreatorApiClient,
            appInstall: AllatroAppInstall
    ): Completable {
        // isSdkStarted() and postRegistration() are invoked as soon as initialize() is called, not
        // on subscription; the backend checks are deferred, so they run only after the SDK start
        // has completed.
        return initializeSdkIfNeeded()
                .andThen(registerToBackendIfNeeded(apiClient, appInstall))
                .andThen(postRegistration())
    }

    override fun destroy(): Completable {

        return Completable.defer {
            logger.info("${getLockType()}: SDK destroying is started")

            // The mark is set first so that if destroying fails or is skipped below, the next
            // initialize still finds shouldBeDestroyed() true.
            lockSdkDestroyPersister.markAsDestroying()

            when {
                !isSdkStarted() -> {
                    logger.info("${getLockType()}: SDK is not started")

                    // Registration state is unknown until the SDK starts, so it stays marked as destroying
                    Completable.complete()
                }
                !isRegisteredToBackend() -> {
                    logger.info("${getLockType()}: SDK is not registered")

                    lockSdkDestroyPersister.markAsDestroyed()
                }
                else -> {
                    performDestroy()
                            .andThen(lockSdkDestroyPersister.markAsDestroyed())
                }
            }
        }

    }

    private fun initializeSdkIfNeeded(): Completable {

        return if(isSdkStarted()){
            logger.info("${getLockType()}: SDK is already initialized")

            Completable.complete()

        } else {
            logger.info("${getLockType()}: Start SDK initializing")

            startSdk()
        }

    }

    private fun registerToBackendIfNeeded(
            apiClient: KeyCreatorApiClient,
            appInstall: AllatroAppInstall
    ): Completable {

        return Completable.defer {
            when {
                // An unregistered SDK has nothing left to destroy, so a pending destroy mark is cleared
                !isRegisteredToBackend() -> lockSdkDestroyPersister.markAsDestroyed()
                        .andThen(performRegistration(apiClient, appInstall))

                // Reached only when the SDK is registered: a pending mark means an earlier destroy
                // never finished, so it is completed here and registration is redone.
                lockSdkDestroyPersister.shouldBeDestroyed() -> {
                    logger.info("${getLockType()}: SDK is not destroyed")

                    performDestroy()
                            .andThen(lockSdkDestroyPersister.markAsDestroyed())
                            .andThen(performRegistration(apiClient, appInstall))
                }

                else -> {
                    logger.info("${getLockType()}: SDK is already registered on backend")

                    Completable.complete()
                }
            }
        }

    }

}
