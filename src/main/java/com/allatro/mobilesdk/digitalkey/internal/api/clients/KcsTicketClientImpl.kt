/*
 * Builds and submits service tickets for a reservation. Each public method first loads the user's
 * reservation, with its locations, through kcsbase. It then copies guest, reservation and room
 * details into a TicketDetailsRequest and sends it with ticketApi. The two methods differ only in
 * the body map and the ticket type. Both run their calls inside safeSingleFromRunnable and pass
 * the resulting Single through handleOutdatedToken with the credentials provider.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.api.v1.Kcsbase
import com.allatro.api.v1.ticket.Kcsticket
import com.allatro.api.v1.ticket.TicketDetailsRequest
import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import io.reactivex.Single
import java.util.Locale
import org.threeten.bp.Instant

internal class KcsTicketClientImpl(private val kcsbase: Kcsbase,
                                   private val ticketApi: Kcsticket,
                                   private val credentialsProvider: AllatroSdkCredentialsProvider,
                                   private val logger: Logger) : KcsTicketClient {

    /**
     * The body carries the free-text notes and the check-in time, where timeOfCheckIn is in epoch
     * milliseconds.
     */
    override fun postExpeditedCheckInRequest(
        appInstall: AllatroAppInstall,
        reservationId: String,
        notes: String,
        timeOfCheckIn: Long
    ): Single<TicketDetailsResponse> = safeSingleFromRunnable(logger) {
        val reservationResponse = kcsbase.getUserReservation(
            reservationId,
            INCLUDE_LOCATIONS
        )
        val reservation = reservationResponse.getData()
        // Only the first included location is used. When none is included, location is null, so
        // room and floor are left null.
        val location = reservationResponse
            .getIncluded()
            .getLocationData()
            .firstOrNull()

        val ticketRequest = TicketDetailsRequest().apply {
            // time_window is the ISO-8601 UTC string form of the millisecond timestamp, ending in
            // Z.
            body = mapOf(
                "notes" to notes,
                "time_window" to Instant.ofEpochMilli(timeOfCheckIn).toString()
            )
            // IDs are sent with hyphens removed, so "ab-12" becomes "ab12". The affiliate and
            // acting user IDs below are handled the same way.
            this.reservationId = reservationId.replace("-", "")
            this.reservationState = reservation.getAttributes().getState()?.toString()?.toLowerCase(Locale.US)
            this.confirmationNum = reservation.getAttributes().confirmationId
            this.affiliateId = reservation.getRelationships().affiliate.data.id.replace("-", "")
            this.room = location?.attributes?.name
            this.floor = location?.attributes?.floorNumber
            this.notify = true
            this.type = EXPEDITED_CHECK_IN
            // A null first or last name is rendered as the text "null" by the string template.
            this.guestName = "${reservation.getAttributes().firstName} ${reservation.getAttributes().lastName}"
            this.reservationState = reservation.getAttributes().state.name
            this.source = REQUEST_SOURCE
            // This reads guestName, so it must stay after the guestName assignment above.
            this.actingUserFullName = this.guestName
            this.actingUser = appInstall.userId.replace("-", "")
        }

        // The value returned here becomes the value the Single emits.
        ticketApi.submitServiceRequest(ticketRequest)
    }.handleOutdatedToken(logger, credentialsProvider)

    /**
     * Same flow as postExpeditedCheckInRequest, but the body holds only the address the folio is
     * emailed to, and the type is EMAIL_FOLIO.
     */
    override fun postEmailFolioRequest(
        appInstall: AllatroAppInstall,
        reservationId: String,
        email: String
    ): Single<TicketDetailsResponse> = safeSingleFromRunnable(logger) {
        val reservationResponse = kcsbase.getUserReservation(
            reservationId,
            INCLUDE_LOCATIONS
        )
        val reservation = reservationResponse.getData()
        val location = reservationResponse
            .getIncluded()
            .getLocationData()
            .firstOrNull()

        val ticketRequest = TicketDetailsRequest().apply {
            body = mapOf(
                "email" to email
            )
            this.reservationId = reservationId.replace("-", "")
            this.reservationState = reservation.getAttributes().getState()?.toString()?.toLowerCase(Locale.US)
            this.confirmationNum = reservation.getAttributes().confirmationId
            this.affiliateId = reservation.getRelationships().affiliate.data.id.replace("-", "")
            this.room = location?.attributes?.name
            this.floor = location?.attributes?.floorNumber
            this.notify = true
            this.type = EMAIL_FOLIO
            this.guestName = "${reservation.getAttributes().firstName} ${reservation.getAttributes().lastName}"
            this.reservationState = reservation.getAttributes().state.name
            this.source = REQUEST_SOURCE
            this.actingUserFullName = this.guestName
            this.actingUser = appInstall.userId.replace("-", "")
        }

        ticketApi.submitServiceRequest(ticketRequest)
    }.handleOutdatedToken(logger, credentialsProvider)

    companion object {
        // Passed as the include argument so the reservation response carries the location data
        // used for room and floor.
        private const val INCLUDE_LOCATIONS = "locations"
        private const val REQUEST_SOURCE = "ANDROID_SDK"
        private const val EXPEDITED_CHECK_IN = "expedited_check_in"
        private const val EMAIL_FOLIO = "email_folio"
    }
}
