/*
 * One guest message as the server returns it, with created parsed as an ISO OffsetDateTime. The
 * read and dismiss flags are nullable.
 */
package com.intelity.cacao.models

import com.google.gson.annotations.SerializedName
import org.threeten.bp.OffsetDateTime

data class UserMessage(
    @SerializedName("id") val id: String,
    @SerializedName("thread_id") val threadId: String?,
    @SerializedName("reservation_id") val reservationId: String,
    @SerializedName("message") val message: String?,
    @SerializedName("created") val created: OffsetDateTime,
    @SerializedName("read_flag") val readFlag: Boolean?,
    @SerializedName("dismiss_flag") val dismissFlag: Boolean?,
    @SerializedName("message_type") val messageType: MessageType?,
    @SerializedName("notification_payload") val notificationPayload: NotificationPayload?
) {
    /**
     * An unlisted message_type text reads as null; value holds the same text Gson matches.
     */
    enum class MessageType(val value: String) {
        @SerializedName("offer") OFFER("offer"),
        @SerializedName("service-request") SERVICE_MINUS_REQUEST("service-request")
    }
}
