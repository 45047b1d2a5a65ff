package com.tornelia.icedroidplus.core.mobilekey

import android.content.Context
import android.content.Intent

/**
 * The digital key of a reservation: scanning for its locks and opening them. The mobile-key flow
 * starts it with the key's reservation and room once the key exists (the scanning screens it hosts
 * belong to the digital-key part of the app).
 */
class DigitalKeyActivity : BaseKeyActivity() {

    companion object {
        private const val EXTRA_RESERVATION_ID = "extra_reservation_id"
        private const val EXTRA_IS_ASSA_ABLOY = "extra_is_assa_abloy"
        private const val EXTRA_ROOM_NUMBER = "extra_room_number"
        private const val EXTRA_IS_COMMON_AREA = "extra_is_common_area"
        private const val EXTRA_SHOULD_IGNORE_OTHER_LOCKS = "extra_should_ignore_other_locks"

        @JvmStatic
        fun startActivityIntent(
            context: Context,
            reservationId: String,
            isAssaAbloy: Boolean,
            roomNumber: String,
            isCommonArea: Boolean,
            shouldIgnoreOtherLocks: Boolean
        ): Intent = Intent(context, DigitalKeyActivity::class.java)
            .putExtra(EXTRA_RESERVATION_ID, reservationId)
            .putExtra(EXTRA_IS_ASSA_ABLOY, isAssaAbloy)
            .putExtra(EXTRA_ROOM_NUMBER, roomNumber)
            .putExtra(EXTRA_IS_COMMON_AREA, isCommonArea)
            .putExtra(EXTRA_SHOULD_IGNORE_OTHER_LOCKS, shouldIgnoreOtherLocks)
    }
}
