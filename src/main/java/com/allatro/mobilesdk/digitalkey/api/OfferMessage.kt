package com.allatro.mobilesdk.digitalkey.api

import org.threeten.bp.Instant

internal data class OfferMessage(
    override val id: String,
    override val threadId: String,
    override val reservationId: String,
    override val iconFontCode: Int,
    override val message: String?,
    override val created: Instant?,
    override val isRead: Boolean,
    val link: String?,
    val endTime: Instant?
) : UserMessage() {

    // An offer without an end time never expires.
    fun isActual(now: Instant) = endTime == null || !now.isAfter(endTime)
}
