package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock

import io.reactivex.Observable
import io.reactivex.Single

/** An interface that handles work specific to No Wallet keys */
internal interface NoWalletSdkWrapper {
    /**
     * This will initiate a BLE scan
     * @param allatroKey the keystore id, reservation id of this key
     * @return a Rx stream of UnlockResults
     */
    fun startScanning(allatroKey: AllatroKey): Observable<UnlockResult>

    /**
     * This will initiate a BLE scan for a specific target
     * @param allatroKey the keystore id, reservation id of this key
     * @param allatroLock the target lock info
     * @return a Rx stream of UnlockResults
     */
    fun startScanning(allatroKey: AllatroKey, allatroLock: AllatroLock): Observable<UnlockResult> {
        // Default ignores the lock and falls back to a scan for any nearby lock, so a targeted
        // call may open a different one.
        return startScanning(allatroKey)
    }

    /**
     * This will need to download and save the key material,
     * making sure it is ready for use.
     * @param keyCreationInfo the information related to the key that will be downloaded
     * @return a Rx Stream that will emit true on success, false on a failure, and OnError if a request fails.
     */
    fun tryToDownloadAndSaveKey(keyCreationInfo: AllatroKeyCreationInfo): Single<Boolean>

    /**
     * This will need to check to see if there is key material available for this key
     * @param allatroKey the keystore id, reservation id of this key
     * @return a Rx Stream that will emit true if there is a key, false if it doesn't exist
     */
    fun isThereKey(allatroKey: AllatroKey): Single<Boolean>
}
