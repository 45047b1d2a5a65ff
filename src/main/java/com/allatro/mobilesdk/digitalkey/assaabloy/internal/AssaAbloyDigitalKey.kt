/*
 * Exposes one stored key as a digital key whose scan emits unlock results. startScanning loads the
 * key from KeyManager by reservation id. Then, on the main thread, it subscribes to the opening
 * trigger's status stream, and that subscription starts vendor scanning for the key's id. Vendor
 * scanning is stopped whenever the stream ends, fails or is disposed.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

internal class AssaAbloyDigitalKey(
    private val allatroKey: AllatroKey,
    private val keyManager: KeyManager,
    private val mobileKeysApi: MobileKeysApiWrapper,
    private val openingTrigger: CustomOpeningTrigger,
    private val logger: Logger,
) : DigitalKeyWithRx {

    override fun getKeyId() = allatroKey.keyId

    override fun startScanning(): Observable<UnlockResult> {
        // Errors other than the missing-key case are rethrown downstream unchanged.
        return keyManager.getKey(allatroKey.reservationId)
            .toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapObservable { key -> proceedScanning(key.keyId) }
            .doOnNext { logger.info("AssaAbloy key opening status: '$it'") }
            // A key missing from storage is reported as revoked
            .onErrorResumeNext { err: Throwable ->
                when (err) {
                    is NoSuchElementException -> Observable.just(UnlockResult.UNLOCK_FAIL_KEY_REVOKED)

                    else -> throw err
                }
            }
            .doFinally { mobileKeysApi.stopScanning() }
    }

    private fun proceedScanning(keyId: String): Observable<UnlockResult> {
        // Vendor scanning starts in doOnSubscribe, so nothing scans until a subscriber attaches.
        // It uses the stored key's id rather than the one in allatroKey.
        return openingTrigger.currentStatus
            .doOnSubscribe { mobileKeysApi.startScanning(keyId) }
            .map {
                // Only SUCCESS counts as unlocked; every other status maps to UNLOCK_FAIL.
                when (it) {
                    OpeningStatus.SUCCESS -> UnlockResult.UNLOCK_SUCCESS

                    else -> UnlockResult.UNLOCK_FAIL
                }
            }
    }

}
