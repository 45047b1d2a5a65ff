/*
 * A device key that reports each opening attempt's result to one consumer and errors to the other,
 * from startScanning until stopScanning.
 */
package com.allatro.mobilesdk.digitalkey.listeners

import com.allatro.mobilesdk.digitalkey.UnlockResult

/**
 * A digital key on this device, reporting each opening attempt to a callback until [stopScanning].
 */
interface DigitalKeyWithListeners {

    fun getKeyId(): String

    fun startScanning(onUnlockResult: Consumer<UnlockResult>, onError: Consumer<Throwable>)

    fun stopScanning()
}
