/*
 * Holds one reservation's full details as an immutable value, with check-in and check-out times as
 * threetenbp Instants and flags for what the guest may do.
 */
package com.allatro.mobilesdk.digitalkey.api

import org.threeten.bp.Instant

data class AllatroReservationWithDetails(
    val id: String,
    val externalId: String?,
    val confirmationNumber: String?,
    val lockType: AllatroReservationKeyType,
    val checkInTime: Instant,
    val checkOutTime: Instant,
    val canCheckIn: Boolean,
    val canCheckOut: Boolean,
    val room: String?,
    val roomDescription: String?,
    val state: AllatroReservationState,
    val guest: Guest,
    val hotel: Hotel,
    val geofence: Geofence?,
    val creditCardRequirement: AllatroCreditCardRequirement,
    val idVerificationRequirement: IdVerificationRequirement,
    val idIsVerified: Boolean
) {
    /**
     * Computed once from lockType when the object is built, so copy() with a new lockType
     * recomputes it; being outside the constructor, it is left out of equals, hashCode and
     * toString.
     */
    val isLockPresent: Boolean =
        lockType != AllatroReservationKeyType.NONE && lockType != AllatroReservationKeyType.UNSUPPORTED
}
