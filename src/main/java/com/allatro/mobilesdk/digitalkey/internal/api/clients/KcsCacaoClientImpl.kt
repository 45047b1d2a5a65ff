/*
 * Loads a reservation's guest messages from the Cacao API and filters, sorts and groups them, and
 * marks single messages read or dismissed. Every call goes through createRequest, which fetches an
 * auth token, stores it in ApiClient's class-level accessToken, runs the blocking call as a
 * Single, and turns HTTP 401 client errors into AuthError. Each public method then adds
 * handleOutdatedToken on top of the OpenAPI-specific handling.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.intelity.cacao.apis.CacaoApi
import com.intelity.cacao.infrastructure.ApiClient
import com.intelity.cacao.infrastructure.ClientException
import com.intelity.cacao.models.MarkDismissMessageRequest
import com.intelity.cacao.models.MarkReadMessageRequest
import com.intelity.cacao.models.UserMessage
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.api.UserMessagesGroup
import com.allatro.mobilesdk.digitalkey.api.OfferMessage
import com.allatro.mobilesdk.digitalkey.api.ServiceRequestMessage
import com.allatro.mobilesdk.digitalkey.api.ServiceTicketStatus
import io.reactivex.Completable
import io.reactivex.Single
import org.threeten.bp.OffsetDateTime

class KcsCacaoClientImpl(
    private val cacaoApi: CacaoApi,
    private val credentialsProvider: AllatroSdkCredentialsProvider,
    private val logger: Logger
) : KcsCacaoClient {

    /**
     * The token is set in doOnSuccess, which runs before flatMap starts apiRequest, so the API
     * call sees the freshly fetched token.
     */
    private fun <T> createRequest(apiRequest: () -> T): Single<T> =
        credentialsProvider.getAuthTokenAsync(logger)
            .doOnSuccess {
                // Assign the access token after it has been fetched
                ApiClient.accessToken = it
            }.flatMap {
                val result = safeSingleFromRunnable(logger) { apiRequest() }
                result
            }.onErrorResumeNext { throwable ->
                if (throwable is ClientException && throwable.statusCode == 401) {
                    // Only a ClientException with status 401 becomes AuthError; for example, a 404
                    // ClientException or any other exception type passes through unchanged.
                    Single.error(AuthError())
                } else {
                    Single.error(throwable)
                }
            }.handleOutdatedTokenOpenApi(logger, credentialsProvider)

    override fun getMessagesForReservation(
        reservationId: String
    ): Single<List<UserMessagesGroup>> =
        createRequest {
            val now = OffsetDateTime.now()
            // Dashes are stripped from the reservation id before it is sent, so "ab-12" goes out
            // as "ab12"; both mark methods apply the same conversion.
            cacaoApi
                .messages(reservationId.replace("-", ""))
                .data
                .asSequence()
                .filter { message ->
                    message.messageType != UserMessage.MessageType.OFFER || (
                            when (val offerEndTime = message.notificationPayload?.endTime) {
                                // Non-offer messages are always kept. An offer is dropped if it is
                                // dismissed, or if it has an end time and now is after it, so an
                                // offer ending exactly now still shows. A null dismissFlag counts
                                // as not dismissed.
                                null -> message.dismissFlag != true
                                else -> message.dismissFlag != true && !now.isAfter(offerEndTime)
                            }
                            )
                }
                .sortedByDescending { message -> message.created }
                .map { message ->
                    val serviceIconNumber = SymbolCode(message.notificationPayload?.imgSource).characterCode
                        .takeIf { it != -1 }

                    // Only SERVICE_MINUS_REQUEST becomes a ServiceRequestMessage, and every other
                    // type becomes an OfferMessage. Messages are sorted newest first before
                    // mapping, and groupBy keeps that order inside each thread. A message without
                    // a threadId uses its own id and forms its own group.
                    if (message.messageType == UserMessage.MessageType.SERVICE_MINUS_REQUEST) {
                        // The state is matched to ServiceTicketStatus by enum name. A null state
                        // becomes an empty name, which valueOf rejects, so missing or unknown
                        // states are logged and stored as null.
                        val messageState = message.notificationPayload?.serviceRequestState
                        ServiceRequestMessage(
                            id = message.id,
                            threadId = message.threadId ?: message.id,
                            reservationId = message.reservationId,
                            iconFontCode = serviceIconNumber ?: DEFAULT_SERVICE_ICON,
                            message = message.message,
                            created = message.created.toInstant(),
                            isRead = message.readFlag ?: false,
                            serviceName = message.notificationPayload?.serviceName,
                            serviceTicketId = message.notificationPayload?.serviceTicketId,
                            serviceTicketStatus = runCatching { ServiceTicketStatus.valueOf(messageState?.name ?: "") }
                                .onFailure { ex -> logger.error("Unknown service request state [$messageState]", ex) }
                                .getOrNull()
                        )
                    } else {
                        OfferMessage(
                            id = message.id,
                            threadId = message.threadId ?: message.id,
                            reservationId = message.reservationId,
                            iconFontCode = serviceIconNumber ?: DEFAULT_OFFER_ICON,
                            message = message.message,
                            created = message.created.toInstant(),
                            isRead = message.readFlag ?: false,
                            link = message.notificationPayload?.link,
                            endTime = message.notificationPayload?.endTime?.toInstant()
                        )
                    }
                }
                .groupBy { message -> message.threadId }
                .map { groupedMessages -> UserMessagesGroup(groupedMessages.key, groupedMessages.value) }
                .toList()
        }
            .handleOutdatedToken(logger, credentialsProvider)

    /**
     * isRead is sent as given, so this call can also mark a message unread; ignoreElement drops
     * the API's result.
     */
    override fun markMessageRead(reservationId: String, messageId: String, isRead: Boolean): Completable =
        createRequest {
            cacaoApi.markMessageRead(reservationId.replace("-", ""), messageId, MarkReadMessageRequest(isRead))
        }
            .handleOutdatedToken(logger, credentialsProvider)
            .ignoreElement()

    override fun markMessageDismissed(reservationId: String, messageId: String, isDismissed: Boolean): Completable =
        createRequest {
            cacaoApi.markMessageDismiss(reservationId.replace("-", ""), messageId, MarkDismissMessageRequest(isDismissed))
        }
            .handleOutdatedToken(logger, credentialsProvider)
            .ignoreElement()

    companion object {
        // These are fallback icon codes, used when the symbol code from the payload comes out as
        // -1.
        private const val DEFAULT_OFFER_ICON = 0x110
        private const val DEFAULT_SERVICE_ICON = 0x71
    }
}
