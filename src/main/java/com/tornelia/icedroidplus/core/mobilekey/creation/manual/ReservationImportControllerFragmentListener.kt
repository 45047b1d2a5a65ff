/*
 * Callbacks that a manual import screen sends to its host: the import's outcome (upcoming, active
 * with its id, or failed) and snackbar messages with their color resources.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import androidx.annotation.ColorRes

/**
 * The host of the manual import screens: where an import leads and how its messages are shown.
 */
interface ReservationImportControllerFragmentListener {
    fun foundUpcomingReservation()
    fun foundActiveReservation(reservationId: String)
    fun reservationImportFailed(error: Throwable)
    fun showSnackbar(text: String, @ColorRes backgroundColorRes: Int, @ColorRes textColorRes: Int)
}
