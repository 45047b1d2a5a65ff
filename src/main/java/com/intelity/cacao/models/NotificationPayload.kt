/*
 * Optional details attached to a message, read from snake_case JSON. end_time is parsed as an ISO
 * OffsetDateTime, and every field may be null when absent.
 */
package com.intelity.cacao.models

import com.google.gson.annotations.SerializedName
import org.threeten.bp.OffsetDateTime

data class NotificationPayload(
    @SerializedName("end_time") val endTime: OffsetDateTime?,
    @SerializedName("img_source") val imgSource: String?,
    @SerializedName("link") val link: String?,
    @SerializedName("service_name") val serviceName: String?,
    @SerializedName("service_ticket_id") val serviceTicketId: String?,
    @SerializedName("service_request_state") val serviceRequestState: ServiceRequestState?
) {
    /**
     * Gson matches the SerializedName text, so a state text not listed here reads as a null
     * serviceRequestState. value repeats the same text for code that needs it.
     */
    enum class ServiceRequestState(val value: String) {
        @SerializedName("new") NEW("new"),
        @SerializedName("in_progress") IN_PROGRESS("in_progress"),
        @SerializedName("completed") COMPLETED("completed"),
        @SerializedName("canceled") CANCELED("canceled")
    }
}
