/*
 * Starts a guest check-in for the reservation through the asynchronous check-in endpoint and
 * returns the TaskDetails it yields. The request carries the ID document and selfie attachments.
 * Either can be null and is set as null.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.CheckInAttachment
import com.allatro.api.v1.CheckInRequest
import com.allatro.api.v1.TaskDetails

internal class KcsBaseClientImplStartMobileCheckIn(
    private val idDocument: CheckInAttachment?,
    private val selfieFile: CheckInAttachment?,
    private val client: KcsBaseClientImpl,
    private val reservationId: String
) : () -> TaskDetails {

    override fun invoke(): TaskDetails {
        val request = CheckInRequest().apply {
            idVerifyDocumentAttachment = idDocument
            idVerifyUserPictureAttachment = selfieFile
        }

        return client.kcsbase.checkinReservationByGuestAsynchronously(reservationId, request)
    }
}
