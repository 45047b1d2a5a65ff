/*
 * A Room row for one lock of a reservation, unique per reservationId and lockName pair, with
 * lockType stored as text through Converters.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.Entity
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

@Entity(primaryKeys = ["reservationId", "lockName"])
internal data class LockEntity(
    val reservationId: String,
    val lockName: String,
    val lockType: AllatroLockType,
    val isCommonArea: Boolean
)
