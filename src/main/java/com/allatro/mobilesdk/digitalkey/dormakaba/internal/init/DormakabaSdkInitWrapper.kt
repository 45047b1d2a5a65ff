/*
 * Setup contract for the dormakaba SDK: check and enable BLE, start the SDK, and register the app
 * install with the backend. Registration has two steps, startRegistration and then
 * finishRegistration with a token. After setup, sdkWrapper gives access to the SDK.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.init

import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSdkWrapper
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import io.reactivex.Completable

interface DormakabaSdkInitWrapper {
    fun isSdkStarted(): Boolean

    fun checkIfBleIsSupported(): Completable

    fun activateBleInterface(): Completable

    fun startSdk(): Completable

    /**
     * Unlike the Completable steps, this check is synchronous and can throw.
     */
    @Throws(LegicMobileSdkException::class)
    fun isRegisteredToBackend(): Boolean

    fun startRegistration(appInstall: AllatroAppInstall): Completable

    fun finishRegistration(token: String): Completable

    fun destroy(): Completable

    val sdkWrapper: DormakabaSdkWrapper
}
