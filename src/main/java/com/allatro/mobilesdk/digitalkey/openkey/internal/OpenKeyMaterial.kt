/*
 * Gson-mapped key material for one reservation; the app id defaults to a fixed test id when it is
 * absent, and that id marks the material as non-live.
 */
package com.allatro.mobilesdk.digitalkey.openkey.internal

import com.google.gson.annotations.SerializedName

internal data class OpenKeyMaterial(
    @SerializedName("auth_code") val authCode: String = "",
    @SerializedName("reservation_room_names", alternate = ["room"])
    val reservationRooms: List<String>? = null,
    @SerializedName("common_area_names")
    val commonAreas: List<String>? = null,
    @SerializedName("app_id") val appId: String = TEST_APP_ID,
) {
    /**
     * Reservation rooms come first, so firstOrNull picks a reservation room before any common
     * area.
     */
    val rooms: List<String>
        get() = (reservationRooms.orEmpty()) + (commonAreas.orEmpty())
    val isLiveEnvironment: Boolean get() = appId != TEST_APP_ID

    companion object {
        private const val TEST_APP_ID = "9e7a1f63-49b0-4b3a-ac5c-7c9e1a8c4dcb"
    }
}
