package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult

import io.reactivex.Observable

internal interface NoWalletLockOpener<VendorKey> {
    /**
     * Scan and unlock any nearby locks that have
     * previously been paired.
     *
     * @param vendorKey - the information necessary to unlock any locks, implemented by the vendor sdk
    */
    fun startScanning(vendorKey: VendorKey, logger: Logger): Observable<UnlockResult>

    /**
     * Scan and unlock a specific lock
     *
     * @param locationName - the name of the lock we want to unlock
     * @param vendorKey - the information necessary to unlock the lock, implemented by the vendor sdk
     */
    fun startScanning(vendorKey: VendorKey, locationName: String, logger: Logger): Observable<UnlockResult> {
        // Default for vendors that cannot target one lock: the name is dropped and any paired lock
        // nearby may be unlocked.
        return startScanning(vendorKey, logger)
    }
}
