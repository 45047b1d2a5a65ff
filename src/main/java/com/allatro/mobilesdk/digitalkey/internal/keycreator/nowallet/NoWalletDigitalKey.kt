/*
 * Exposes one stored reservation key as a DigitalKeyWithRx whose scans are delegated to
 * NoWalletSdkWrapper. Each scan first reloads the key from KeyManager by reservation id, so the
 * wrapper receives the stored copy, not the constructor's allatroKey. A NoSuchElementException
 * anywhere in the chain is reported as a single UNLOCK_FAIL_KEY_REVOKED, and other errors pass
 * through.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx

import io.reactivex.Observable
import io.reactivex.Single

import java.util.NoSuchElementException

internal class NoWalletDigitalKey(
        private val allatroKey: AllatroKey,
        private val sdkWrapper: NoWalletSdkWrapper,
        private val keyManager: KeyManager
): DigitalKeyWithRx {

    /**
     * Taken from the constructor key, not from KeyManager, so it is still returned after the
     * stored key is gone.
     */
    override fun getKeyId(): String {
        return allatroKey.keyId
    }

    override fun startScanning(): Observable<UnlockResult> {

        return keyManager.getKey(allatroKey.reservationId)
                .toSingle()
                .flatMapObservable { proceedScanning(it) }
                .onErrorResumeNext { error: Throwable ->
                    when (error) {
                        is NoSuchElementException -> Observable.just(UnlockResult.UNLOCK_FAIL_KEY_REVOKED)
                        else -> throw error
                    }
                }

    }

    override fun startScanningAtLocation(locationName: String): Observable<UnlockResult> {

        // Both lookups must succeed. The lock used is the first whose lockName exactly equals
        // locationName; with no match, the scan runs without a lock instead of failing.
        return Single.zip(
                keyManager.getKey(allatroKey.reservationId).toSingle(),
                keyManager.getLocks(allatroKey.reservationId),
                { key, locks -> key to locks }
        ).flatMapObservable { keyWithLocks ->
            val lock = keyWithLocks.second.find { it.lockName == locationName }

            when (lock) {
                null -> proceedScanning(keyWithLocks.first)
                else -> proceedScanning(keyWithLocks.first, lock)
            }
        }.onErrorResumeNext { error: Throwable ->
            when (error) {
                is NoSuchElementException -> Observable.just(UnlockResult.UNLOCK_FAIL_KEY_REVOKED)
                else -> throw error
            }
        }

    }

    private fun proceedScanning(allatroKey: AllatroKey): Observable<UnlockResult> {
        return sdkWrapper.startScanning(allatroKey)
    }

    private fun proceedScanning(allatroKey: AllatroKey, allatroLock: AllatroLock): Observable<UnlockResult> {
        return sdkWrapper.startScanning(allatroKey, allatroLock)
    }

}
