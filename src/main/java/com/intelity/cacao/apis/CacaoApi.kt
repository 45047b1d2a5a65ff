/*
 * Wraps the reservation message calls on top of ApiClient. One GET returns the messages, and two
 * PUTs each send a JSON flag for one message. The ids are placed into the path as they are given,
 * without URL encoding.
 */
package com.intelity.cacao.apis

import com.intelity.cacao.infrastructure.ApiClient
import com.intelity.cacao.models.MarkDismissMessageRequest
import com.intelity.cacao.models.MarkReadMessageRequest
import com.intelity.cacao.models.UserMessagesResponse

/**
 * Guest messages of a reservation (reservation ids without dashes).
 */
class CacaoApi(basePath: String) : ApiClient(basePath) {

    /**
     * Returns the parsed UserMessagesResponse; a 4xx reply throws ClientException.
     */
    fun messages(reservationId: String): UserMessagesResponse =
        request("GET", "/cacao/v1/reservations/$reservationId/messages", null, UserMessagesResponse::class.java)

    /**
     * Passing Unit::class.java makes request skip parsing the reply body and return Unit.
     */
    fun markMessageRead(reservationId: String, messageId: String, markReadMessageRequest: MarkReadMessageRequest) =
        request<Unit>("PUT", "/cacao/v1/reservations/$reservationId/messages/$messageId/read", markReadMessageRequest, Unit::class.java)

    fun markMessageDismiss(reservationId: String, messageId: String, markDismissMessageRequest: MarkDismissMessageRequest) =
        request<Unit>("PUT", "/cacao/v1/reservations/$reservationId/messages/$messageId/dismiss", markDismissMessageRequest, Unit::class.java)
}
