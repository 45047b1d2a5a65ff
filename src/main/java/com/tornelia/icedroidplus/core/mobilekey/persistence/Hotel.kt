package com.tornelia.icedroidplus.core.mobilekey.persistence

import org.threeten.bp.LocalTime

/**
 * Defines a basic representation of a mobile key enabled hotel.
 *
 * @property id: The unique identifier of the hotel
 * @property name: The hotel's name
 * @property city: The hotel's city
 * @property tosUrl: The Terms of Service URL
 * @property phone: The telephone number
 * @property postalCode: The postal code of the hotel
 * @property province: The province of the hotel
 * @property address1: Main physical address
 * @property address2: Secondary physical address
 * @property country: The country the hotel is located in
 * @property timeZone: The name of the time zone the hotel is located in
 * @property checkInTime: The time of day that guests can begin staying
 * @property expeditedCheckInAllowed: Set to true if expedited check in
 * is enabled for this hotel
 */
data class Hotel(val id: String,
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
                 val checkInTime: LocalTime?,
                 val expeditedCheckInAllowed: Boolean)
