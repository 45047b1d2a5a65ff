/*
 * Fills the base initializer's hooks for dormakaba by handing each one to a LEGIC init wrapper;
 * the started and registered checks pass straight through.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.init

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseVendorSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister
import io.reactivex.Completable

/**
 * Starts the LEGIC SDK with BLE and registers this phone with the token the digital-key service issues
 * for the app install.
 */
internal class DormakabaSdkInitializerImpl(
    private val vendorSdkInitWrapper: DormakabaSdkInitWrapper,
    logger: Logger,
    lockSdkDestroyPersister: LockSdkDestroyPersister
) : BaseVendorSdkInitializer(logger, lockSdkDestroyPersister) {

    override fun isSdkStarted() = vendorSdkInitWrapper.isSdkStarted()

    override fun isRegisteredToBackend() = vendorSdkInitWrapper.isRegisteredToBackend()

    /**
     * The steps run strictly in order and stop at the first failure, so a phone without BLE
     * support never has its BLE interface activated.
     */
    override fun startSdk(): Completable = vendorSdkInitWrapper.startSdk()
        .andThen(vendorSdkInitWrapper.checkIfBleIsSupported())
        .andThen(vendorSdkInitWrapper.activateBleInterface())

    /**
     * Registration has two phases: the SDK-side start must complete before the backend token is
     * requested, and the token then finishes the registration. An error in any step fails the
     * returned Completable, and later steps do not run.
     */
    override fun performRegistration(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable =
        vendorSdkInitWrapper.startRegistration(appInstall)
            .andThen(apiClient.getDormakabaToken(appInstall.appInstallId))
            .flatMapCompletable { vendorSdkInitWrapper.finishRegistration(it) }

    /**
     * Teardown is left entirely to the wrapper.
     */
    override fun performDestroy() = vendorSdkInitWrapper.destroy()

    /**
     * No step follows registration for this vendor.
     */
    override fun postRegistration(): Completable = Completable.complete()

    override fun getLockType() = AllatroLockType.DORMAKABA
}
