package com.allatro.mobilesdk.digitalkey.internal.api.models

/**
 * Allatro case simplified interface for Key creation info
 */
data class AllatroKeyCreationInfo(
    val keyId: String,
    val reservationId: String,
    val keyRetrievalUrl: String? = null
)
