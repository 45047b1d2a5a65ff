/*
 * Records a notification id issued for a reservation, optionally tied to a key id, and removes the
 * row when its reservation is deleted.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on reservationId lets cascade deletes from reservation find child rows without
 * scanning this table.
 */
@Entity(
    tableName = "reservation_notifications",
    foreignKeys = [
        ForeignKey(
            entity = ReservationEntity::class,
            parentColumns = ["id"],
            childColumns = ["reservationId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index("reservationId"),
    ]
)
/**
 * id is nullable so a new row can pass null and let SQLite assign the generated key.
 */
data class ReservationNotificationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long?,
    val affiliateId: String,
    val reservationId: String,
    val keyId: String?,
    val notificationId: Int
) {
    /**
     * These bounds run from Int.MIN_VALUE to 112, and nothing in this class checks notificationId
     * against them.
     */
    companion object {
        const val MIN_NOTIFICATION_ID = Int.MIN_VALUE
        const val MAX_NOTIFICATION_ID = 112
    }
}
