/*
 * A plain reservation data holder; since it has no @Entity, Room creates no table for it.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

internal data class ReservationEntity(
    val reservationId: String,
    val externalReservationId: String,
    val locationId: String,
    val lockType: AllatroLockType
)
