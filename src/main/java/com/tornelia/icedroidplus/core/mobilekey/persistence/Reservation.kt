/*
 * Domain model of a reservation. Equality, hashCode and copy cover only the constructor values.
 * The three var flags are therefore ignored when comparing and are reset to false on copy.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence

import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import org.threeten.bp.Instant

/**
 * A reservation of the mobile-key flow as the app keeps it, with the payment card and ID check
 * states worked out from what the guest stored for it. The var flags are filled in by the screens
 * from the SDK (they are not stored).
 */
data class Reservation(
        val id: String,
        val externalId: String?,
        val checkInTime: Instant,
        val canCheckIn: Boolean,
        val checkOutTime: Instant,
        val canCheckOut: Boolean,
        val roomNumber: String?,
        val roomDescription: String?,
        val guest: Guest,
        val creditCardState: CreditCardState,
        val hotel: Hotel,
        val idVerificationRequirement: IdVerificationRequirement,
        val idVerificationState: IdVerificationState,
        val isLockPresent: Boolean,
        val keyType: AllatroReservationKeyType,
        val state: AllatroReservationState,
        val geofence: Geofence? = null
) {
    var isKeyCreated: Boolean = false
    var isCheckInInProgress: Boolean = false
    var isCheckOutInProgress: Boolean = false

    /**
     * Derived from keyType on every read, so it always matches the constructor value.
     */
    val isAssaAbloyLock: Boolean
        get() = keyType == AllatroReservationKeyType.ASSA_ABLOY

    /**
     * trim drops the separating space when either name part is empty. For example, an empty last
     * name leaves just the first name with no trailing space.
     */
    val fullGuestName: String
        get() = "${guest.firstName} ${guest.lastName}".trim()
}
