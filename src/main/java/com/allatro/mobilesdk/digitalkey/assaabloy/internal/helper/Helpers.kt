/*
 * Helpers for reading lock status payloads and for keeping at most one reader-connection receiver
 * registered.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal.helper

import android.content.Context

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener

/**
 * Reads the status payload a lock sends when a reader connection closes: the first byte is 1 when the lock
 * opened; the bytes after it tell why.
 */
internal object ByteArrayHelper {
    private const val UNLOCKED: Byte = 1

    /**
     * Check this first, because didUnlock reads payload[0] and throws on an empty array.
     */
    fun containsData(payload: ByteArray) = payload.isNotEmpty()

    fun didUnlock(payload: ByteArray) = payload[0] == UNLOCKED

    fun detailedUnlockReason(payload: ByteArray) = "unlocked (${hex(payload)})"

    fun detailedDidNotUnlockReason(payload: ByteArray) = "not unlocked (${hex(payload)})"

    /**
     * Writes each byte as two lowercase hex digits separated by spaces; for example, bytes 1 and
     * -1 give "01 ff".
     */
    private fun hex(payload: ByteArray) = payload.joinToString(" ") { "%02x".format(it) }
}

/**
 * Holds the registration of one listener for reader connections.
 */
internal class ReaderRegisterWrapper {
    private var callback: ReaderConnectionCallback? = null

    /**
     * Any earlier callback is unregistered first, so repeated calls never leave two receivers
     * registered.
     */
    fun register(context: Context, listener: ReaderConnectionListener) {
        unregister()
        callback = ReaderConnectionCallback(listener).also { it.registerReceiver(context) }
    }

    /**
     * Does nothing when nothing is registered, and clearing the field keeps a second call from
     * unregistering again.
     */
    fun unregister() {
        callback?.unregisterReceiver()
        callback = null
    }
}
