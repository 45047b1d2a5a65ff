package com.tornelia.icedroidplus.core.mobilekey.persistence.db

/**
 * The hotel of a stored reservation (columns hotel_*); checkInTime is ISO local time text.
 */
data class HotelEntity(
        val id: String,
        val name: String?,
        val city: String?,
        val tosUrl: String?,
        val phone: String?,
        val postalCode: String?,
        val province: String?,
        val address1: String?,
        val address2: String?,
        val country: String?,
        val timeZone: String?,
        val checkInTime: String?,
        val expeditedCheckInAllowed: Boolean
)
