/*
 * Adapts the Dormakaba SDK wrapper to DigitalKeyWithRx for one reservation. startScanning first
 * looks the key up in KeyManager, then streams the wrapper's opening results mapped to
 * UnlockResult values, and calls the wrapper's stopScanning for the same external reservation id
 * when the stream ends.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Observable
import java.util.NoSuchElementException

class DormakabaDigitalKey(
    private val allatroKey: AllatroKey,
    private val externalReservationId: String,
    private val dormakabaSdkWrapper: DormakabaSdkWrapper,
    private val keyManager: KeyManager,
    private val logger: Logger
) : DigitalKeyWithRx {

    override fun startScanning(): Observable<UnlockResult> {
        // Scanning on the wrapper starts only after the key lookup succeeds. Errors other than
        // NoSuchElementException reach the subscriber unchanged. doFinally runs on completion, on
        // error and on disposal, so stopScanning is called even after the revoked fallback.
        return keyManager.getKey(allatroKey.reservationId)
            .toSingle()
            .flatMapObservable { proceedScanning() }
            .doOnSubscribe { logger.info("Start Dormakaba lock scanning") }
            .doOnNext { logger.info("Dormakaba key opening status: '$it'") }
            .onErrorResumeNext { error: Throwable ->
                // A key missing from local storage is treated as revoked
                when (error) {
                    is NoSuchElementException -> Observable.just(UnlockResult.UNLOCK_FAIL_KEY_REVOKED)
                    else -> throw error
                }
            }
            .doFinally { logger.info("Stop Dormakaba lock scanning") }
            .doFinally { dormakabaSdkWrapper.stopScanning(externalReservationId) }
    }

    /**
     * Maps each wrapper result one to one: SUCCESS becomes UNLOCK_SUCCESS and FAILURE becomes
     * UNLOCK_FAIL. The when has no else branch, so any new OpeningResult value needs a mapping
     * here before the code compiles.
     */
    private fun proceedScanning() = dormakabaSdkWrapper
        .startScanning(externalReservationId)
        .map { openingResult ->
            when (openingResult) {
                OpeningResult.SUCCESS -> UnlockResult.UNLOCK_SUCCESS
                OpeningResult.FAILURE -> UnlockResult.UNLOCK_FAIL
            }
        }

    override fun getKeyId(): String {
        return allatroKey.keyId
    }
}
