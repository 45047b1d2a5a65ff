/*
 * Defines the Room row for one reservation, keyed by its string id, which the reservation_meta and
 * reservation_notifications tables reference through cascading foreign keys. Guest, hotel and the
 * optional geofence are embedded, so their fields become columns of this same table.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import org.threeten.bp.Instant

/**
 * The three column defaults are enum constant names, so a default-filled row reads back through
 * name lookup; the nullable geofence reads back null when all its embedded columns are null.
 */
@Entity(tableName = "reservation")
data class ReservationEntity(
    @PrimaryKey
    val id: String,
    val externalId: String?,
    @ColumnInfo(defaultValue = "GENERIC")
    val keyType: AllatroReservationKeyType,
    val checkInTime: Instant,
    val canCheckIn: Boolean,
    val checkOutTime: Instant,
    val canCheckOut: Boolean,
    val roomNumber: String?,
    val roomDescription: String?,
    val state: AllatroReservationState,
    @Embedded
    val guest: GuestEntity,
    @Embedded
    val hotel: HotelEntity,
    @Embedded
    val geofence: GeofenceEntity?,
    @ColumnInfo(defaultValue = "NOT_REQUIRED")
    val creditCardRequirement: AllatroCreditCardRequirement,
    @ColumnInfo(defaultValue = "NO_ID_VERIFICATION")
    val idVerificationRequirement: IdVerificationRequirement,
    val idVerified: Boolean,
    val isLockPresent: Boolean
)
