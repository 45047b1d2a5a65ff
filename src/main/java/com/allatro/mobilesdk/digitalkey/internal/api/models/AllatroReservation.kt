package com.allatro.mobilesdk.digitalkey.internal.api.models

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

/**
 * A model that represents a reservation for a key.
 */
data class AllatroReservation(
    val id: String,
    val externalReservationId: String,
    val locationId : String,
    val lockType : AllatroLockType
)
