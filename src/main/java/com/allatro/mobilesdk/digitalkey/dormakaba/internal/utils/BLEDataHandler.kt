/*
 * Turns a lock's reply bytes into a granted flag and an optional error code.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.utils

/**
 * Reads a lock's answer to the open message: a status byte, 0 when access is granted, else followed by
 * the lock's error code.
 */
internal class BLEDataHandler(dataBuffer: ByteArray) {
    val isAccessGranted = dataBuffer.firstOrNull() == ACCESS_GRANTED

    /**
     * An empty buffer counts as not granted, with a null code. For example, bytes 1, 7 give
     * errorCode 7, while the single byte 1 gives null.
     */
    val errorCode: Int? = if (isAccessGranted) null else dataBuffer.getOrNull(1)?.toInt()

    private companion object {
        const val ACCESS_GRANTED: Byte = 0
    }
}
