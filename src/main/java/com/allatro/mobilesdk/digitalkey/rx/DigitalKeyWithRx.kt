/*
 * A key is identified by getKeyId(). Scanning through it, anywhere or at a named place, returns an
 * Observable of UnlockResult values.
 */
package com.allatro.mobilesdk.digitalkey.rx

import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.Observable

/**
 * A digital key on this device. Scanning goes on, emitting one result per opening attempt, until the
 * subscription is disposed.
 */
interface DigitalKeyWithRx {

    fun getKeyId(): String

    fun startScanning(): Observable<UnlockResult>

    /**
     * Opens the lock of the named place; a key that opens a single lock opens it wherever it is.
     */
    fun startScanningAtLocation(locationName: String): Observable<UnlockResult> = startScanning()
}
