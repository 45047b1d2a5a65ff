package com.allatro.mobilesdk.digitalkey.internal.api.models

/**
 * Allatro case simplified interface for Key
 */
data class AllatroKey(
    val keyId: String,
    val reservationId: String
) {
    /**
     * Reservation and key IDs joined by an underscore, for example "42_7".
     */
    val keystoreId: String
        get() = "${reservationId}_$keyId"
}
