/*
 * Starts and tears down a lock vendor's SDK, returning Completables that callers can chain into Rx
 * flows. NoOpSdkInitializer completes both calls at once, with no side effects, for lock types
 * that need no vendor SDK.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator

import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import io.reactivex.Completable

/**
 * Starts a lock vendor's SDK and registers this device with the vendor's backend.
 */
internal interface VendorSdkInitializer {

    fun initialize(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable

    fun destroy(): Completable
}

/**
 * For lock types that need no vendor SDK.
 */
internal class NoOpSdkInitializer : VendorSdkInitializer {

    override fun initialize(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable = Completable.complete()

    override fun destroy(): Completable = Completable.complete()
}
