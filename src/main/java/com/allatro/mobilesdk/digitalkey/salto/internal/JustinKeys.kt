/*
 * Wires the JustinBle SDK into the no-wallet key pipeline. justinKeyCreator builds a
 * NoWalletKeyCreator from two parts. One is a JustinSdkWrapper, which turns key material into a
 * MobileKey. The other is a JustinLockOpener, which makes one opening attempt per subscribed
 * Single. The opener gives InfiniteLockOpener the attempt, the mapping of the attempt's Boolean to
 * an UnlockResult, an error policy, a 2000 ms delay and a scheduler.
 */
package com.allatro.mobilesdk.digitalkey.salto.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloaderImpl
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.InfiniteLockOpener
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletSdkWrapperImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.google.gson.Gson
import com.saltosystems.justinmobile.sdk.ble.JustinBle
import com.saltosystems.justinmobile.sdk.exceptions.JustinException
import com.saltosystems.justinmobile.sdk.model.MobileKey

import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import okhttp3.OkHttpClient

/**
 * Key creator for the lock types whose no-wallet keys the JustIN mobile SDK opens with (the key material is
 * the JustIN mobile key's data).
 */
internal fun justinKeyCreator(lockType: AllatroLockType, keystore: Keystore, logger: Logger): KeyCreator {
    // One downloader per creator, with its own Gson and OkHttpClient.
    val keyDownloader = KeyMaterialDownloaderImpl(Gson(), OkHttpClient(), logger)
    // The lock type is passed through unchanged, so any type that uses JustIN keys can share this
    // function.
    return NoWalletKeyCreator(JustinSdkWrapper(JustinLockOpener(JustinBle()), keystore, keyDownloader, logger), lockType, logger)
}

internal class JustinSdkWrapper(
    lockOpener: JustinLockOpener,
    keystore: Keystore,
    keyDownloader: KeyMaterialDownloader,
    logger: Logger
) : NoWalletSdkWrapperImpl<MobileKey>(lockOpener, keystore, keyDownloader, logger) {

    /**
     * Key data the JustIN SDK cannot read throws here, before anything is saved.
     */
    override fun validateKeyMaterial(keyMaterial: String) {
        // The parsed key is thrown away; only a thrown exception matters here.
        mapKeyInfoToVendorKey(keyMaterial)
    }

    /**
     * Constructing the MobileKey is what parses the material. That is why validateKeyMaterial only
     * has to call this.
     */
    @Throws(JustinException::class)
    override fun mapKeyInfoToVendorKey(keyMaterial: String) = MobileKey(keyMaterial)
}

/**
 * Each attempt presents the key to the lock in range; a refusal or no lock found is a failed attempt.
 */
internal class JustinLockOpener(
    private val justinBle: JustinBle,
    ioScheduler: Scheduler = Schedulers.io()
) : InfiniteLockOpener<MobileKey, Boolean>(RETRY_DELAY_MS, ioScheduler) {

    /**
     * Single.create starts the opening when the Single is subscribed. The listener then settles it
     * exactly once with true or false.
     */
    override fun startOpening(vendorKey: MobileKey, logger: Logger): Single<Boolean> = Single.create { emitter ->
        justinBle.startOpening(vendorKey, object : JustinBle.OpeningListener {
            override fun onSuccess() = emitter.onSuccess(true)

            // A JustinException is logged and emitted as false, not as an error. The failed
            // attempt therefore becomes UNLOCK_FAIL and never reaches retryFunction.
            override fun onFailure(e: JustinException) {
                logger.info("JustIN opening failed: ${e.message}")
                emitter.onSuccess(false)
            }
        })
        // Disposing the subscription calls stopOpening, so the SDK stops trying once nobody is
        // listening.
        emitter.setCancellable { justinBle.stopOpening() }
    }

    /**
     * true maps to UNLOCK_SUCCESS and false maps to UNLOCK_FAIL.
     */
    override fun mapUnlockResultFunc(vendorOpeningResult: Boolean) =
        if (vendorOpeningResult) UnlockResult.UNLOCK_SUCCESS else UnlockResult.UNLOCK_FAIL

    /**
     * Every error is re-emitted as an error, so an exception raised by an attempt ends the stream
     * instead of being retried. Ordinary failed attempts arrive as false, never as errors.
     */
    override fun retryFunction(errors: Flowable<out Throwable>, logger: Logger): Flowable<out Any> =
        errors.flatMap { Flowable.error<Any>(it) }

    companion object {
        /**
         * 2000 ms, handed to InfiniteLockOpener as its delay.
         */
        private const val RETRY_DELAY_MS = 2000L
    }
}
