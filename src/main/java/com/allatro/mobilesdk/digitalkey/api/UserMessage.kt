/*
 * Read-only model of a hotel message whose implementations supply ids, text, timestamp and read
 * flag; message and created may be null.
 */
package com.allatro.mobilesdk.digitalkey.api

import org.threeten.bp.Instant

/**
 * A message from the hotel to the guest of a reservation; messages of one thread are grouped.
 */
abstract class UserMessage {
    abstract val id: String
    abstract val threadId: String
    abstract val reservationId: String

    /** Code point of the message's icon in the icon font. */
    abstract val iconFontCode: Int
    abstract val message: String?
    abstract val created: Instant?
    abstract val isRead: Boolean
}
