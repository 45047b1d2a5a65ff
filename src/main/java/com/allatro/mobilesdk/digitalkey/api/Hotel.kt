/*
 * Describes a hotel as an immutable value; every field except id and
 * expeditedCheckInRequestEnabled may be null.
 */
package com.allatro.mobilesdk.digitalkey.api

import org.threeten.bp.LocalTime

data class Hotel(
    val id: String,
    val hotelName: String?,
    val phone: String?,
    val postalCode: String?,
    val province: String?,
    val city: String?,
    val address1: String?,
    val address2: String?,
    val country: String?,
    val timezone: String?,
    val tosUrl: String?,
    val checkInTime: LocalTime?,
    val expeditedCheckInRequestEnabled: Boolean
) {
    /**
     * Builds a Hotel known only by its id, with all nullable fields null and expedited check-in
     * disabled.
     */
    constructor(affiliateId: String) : this(
        affiliateId,
        null, null, null, null, null, null, null, null, null, null, null, false
    )
}
