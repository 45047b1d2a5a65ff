/*
 * Formatting helpers for dormakaba key metadata and raw BLE bytes.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import org.threeten.bp.format.DateTimeFormatter

internal object Utils {
    /**
     * The format of a key file's TimeStampUTC meta data (ISO local date and time).
     */
    val KEY_DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    /**
     * Writes bytes as space-separated two-digit lowercase hex; for example, 0 and 16 give "00 10".
     */
    fun dataToByteString(data: ByteArray) = data.joinToString(" ") { "%02x".format(it) }
}
