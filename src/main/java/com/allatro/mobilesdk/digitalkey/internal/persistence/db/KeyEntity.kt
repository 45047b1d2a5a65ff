/*
 * A Room row that maps one reservationId, its primary key, to a keyId.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.Entity

@Entity(primaryKeys = ["reservationId"])
data class KeyEntity(
    val reservationId: String,
    val keyId: String
)
