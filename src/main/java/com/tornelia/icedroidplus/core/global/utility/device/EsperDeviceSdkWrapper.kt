/*
 * Implements the device wrapper on top of the EsperDeviceSDK singleton, turning each
 * callback-based SDK call into a Single or Completable that ends when the callback fires.
 * isEnabled reports whether the SDK is activated, and init activates it with the stored token.
 * stopAndClearUserData hands the package list to the SDK's clearAppData. setPackagesSuspended does
 * nothing, so the suspend step in clearUserData completes immediately here.
 */
package com.tornelia.icedroidplus.core.global.utility.device

import android.content.Context
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.global.utility.decodeSettingsString
import io.esper.devicesdk.EsperDeviceSDK
import io.reactivex.Completable
import io.reactivex.Single

internal object EsperDeviceSdkWrapper : DeviceSdkWrapper() {

    private const val TAG = "EsperDeviceSdkWrapper"

    override fun isEnabled(context: Context): Single<Boolean> {
        return Single.create { emitter ->
            EsperDeviceSDK.getInstance(context)
                    .isActivated(object : EsperDeviceSDK.Callback<Boolean> {
                        override fun onResponse(p0: Boolean?) {
                            // A null response is reported as false rather than as an error.
                            emitter.onSuccess(p0 == true)
                        }

                        override fun onFailure(p0: Throwable) {
                            emitter.onError(p0)
                        }
                    })
        }
    }

    override fun init(context: Context): Completable {
        return Completable.create { emitter ->
            val token = GlobalSettings.getInstance().esperSdkToken
            // Both a null token and an empty token fail before the SDK is touched.
            if(token.isNullOrEmpty()) {
                emitter.onError(IllegalStateException("Esper SDK token is missing"))
                return@create
            }
            // The stored token is passed through decodeSettingsString before activation, not used
            // as stored.
            EsperDeviceSDK.getInstance(context).activateSDK(decodeSettingsString(token), object : EsperDeviceSDK.Callback<Void> {
                override fun onResponse(p0: Void?) {
                    IceLogger.d(TAG, "Esper device SDK activated")
                    emitter.onComplete()
                }

                override fun onFailure(p0: Throwable) {
                    IceLogger.e(TAG, "Esper device SDK failed", p0)
                    emitter.onError(p0)
                }
            })
        }
    }

    override fun setPackagesSuspended(context: Context, packages: Array<String>, suspended: Boolean): Completable {
        // Completes immediately without contacting the SDK, whatever the packages or flag.
        return Completable.complete()
    }

    override fun stopAndClearUserData(context: Context, packages: Array<String>): Completable {
        return Completable.create { emitter ->
            EsperDeviceSDK.getInstance(context).clearAppData(ArrayList(packages.toList()), object : EsperDeviceSDK.Callback<ArrayList<String>> {
                override fun onResponse(p0: ArrayList<String>?) {
                    emitter.onComplete()
                }

                override fun onFailure(p0: Throwable) {
                    emitter.onError(p0)
                }
            })
        }
    }
}
