/*
 * Implements the base vendor initializer's hooks for ASSA ABLOY: it starts the SDK, registers the
 * endpoint with a backend-issued invitation code, and unregisters it on destroy. Each asynchronous
 * SDK call goes through transaction, which turns the SDK's MobileKeysCallback into a Completable.
 * The started and registered states are not kept in this class; they are read from the wrapper
 * every time.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseVendorSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

import io.reactivex.Completable

/**
 * Starts the mobile keys SDK and sets up this phone as an endpoint of the vendor's backend with the
 * invitation code the digital-key service issues for the app install.
 */
internal class AssaAbloySdkInitializer(
    private val mobileKeysApi: MobileKeysApiWrapper,
    logger: Logger,
    lockSdkDestroyPersister: LockSdkDestroyPersister
) : BaseVendorSdkInitializer(logger, lockSdkDestroyPersister) {

    /**
     * Read from the wrapper on every call rather than cached here.
     */
    override fun isSdkStarted() = mobileKeysApi.isInitialized

    /**
     * Counts as registered only when the SDK reports that endpoint setup is complete.
     */
    override fun isRegisteredToBackend() = mobileKeysApi.mobileKeys.isEndpointSetupComplete

    /**
     * initialize runs synchronously on the subscribing thread, and only on subscription, using
     * default API and scan configurations.
     */
    override fun startSdk(): Completable = Completable.fromAction {
        mobileKeysApi.initialize(ApiConfiguration(), ScanConfiguration())
    }

    /**
     * The invitation code is fetched first and endpoint setup starts only after it arrives; a
     * failed fetch fails the whole registration without touching the SDK.
     */
    override fun performRegistration(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable =
        apiClient.getAssaAbloyInvitationCode(appInstall.appInstallId)
            .flatMapCompletable { invitationCode -> transaction { mobileKeysApi.mobileKeys.endpointSetup(it, invitationCode) } }

    /**
     * This vendor needs no step after registration.
     */
    override fun postRegistration(): Completable = Completable.complete()

    override fun performDestroy() = transaction { mobileKeysApi.mobileKeys.unregisterEndpoint(it) }

    override fun getLockType() = AllatroLockType.ASSA_ABLOY

    /**
     * Fetches the endpoint's mobile keys from the vendor's backend.
     */
    fun updateEndpoint() = transaction { mobileKeysApi.mobileKeys.endpointUpdate(it) }

    /**
     * Adapts one callback-based SDK call: completion completes the Completable and failure becomes
     * its error. The call is made inside create, so nothing reaches the SDK until subscription,
     * and each subscription repeats the call.
     */
    private fun transaction(call: (MobileKeysCallback) -> Unit): Completable = Completable.create { emitter ->
        call(object : MobileKeysCallback {
            override fun handleMobileKeysTransactionCompleted() = emitter.onComplete()

            override fun handleMobileKeysTransactionFailed(e: MobileKeysException) {
                // tryOnError does not route the error to the global handler when the emitter is
                // already disposed or terminated.
                emitter.tryOnError(e)
            }
        })
    }
}
