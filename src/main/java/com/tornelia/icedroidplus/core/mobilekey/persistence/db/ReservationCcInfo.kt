package com.tornelia.icedroidplus.core.mobilekey.persistence.db

/**
 * A payment card the guest entered for a reservation, as its token and display digits.
 */
data class ReservationCcInfo(
        val cardToken: String,
        val cardType: String,
        val first6Digits: String,
        val last4Digits: String,
        val expirationMonth: Int,
        val expirationYear: Int
)
