/*
 * Lock record tied to one reservation and affiliate. Equality covers all six values, and the
 * lock-type test compares lockType with a single enum constant.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

/**
 * A lock the guest's key opens: the room of a reservation or a common area of its hotel.
 */
data class ReservationLock(
        val affiliateId: String,
        val reservationId: String,
        val lockName: String,
        val lockType: AllatroLockType,
        val isCommonArea: Boolean,
        val isDefaultLockAtLocation: Boolean
) {
    fun isAssaAbloyLock(): Boolean = lockType == AllatroLockType.ASSA_ABLOY
}
