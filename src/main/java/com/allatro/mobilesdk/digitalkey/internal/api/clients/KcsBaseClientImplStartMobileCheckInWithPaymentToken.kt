/*
 * Starts the same asynchronous guest check-in as the plain variant, but also sends a payment card
 * token and card details alongside the optional ID document and selfie attachments. The
 * reservation id goes in the call, not in the request body.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.CheckInAttachment
import com.allatro.api.v1.CheckInWithCCRequest
import com.allatro.api.v1.TaskDetails

internal class KcsBaseClientImplStartMobileCheckInWithPaymentToken(
    private val paymentToken: String,
    private val paymentCardType: String,
    private val firstSixDigits: String?,
    private val lastFourDigits: String,
    private val expirationMonth: Int,
    private val expirationYear: Int,
    private val idDocument: CheckInAttachment?,
    private val selfieFile: CheckInAttachment?,
    private val client: KcsBaseClientImpl,
    private val reservationId: String
) : () -> TaskDetails {

    override fun invoke(): TaskDetails {
        val request = CheckInWithCCRequest().apply {
            ccToken = paymentToken
            creditType = paymentCardType
            // May be null; it is passed through as is.
            first6Digits = firstSixDigits
            last4Digits = lastFourDigits
            // Month and year become plain decimal strings with no padding, so month 3 is sent as
            // "3". Neither value is range-checked here.
            expMonth = expirationMonth.toString()
            expYear4 = expirationYear.toString()
            idVerifyDocumentAttachment = idDocument
            idVerifyUserPictureAttachment = selfieFile
        }
        return client.kcsbase.checkinReservationByGuestWithCCTokenAsynchronously(
            reservationId,
            request
        )
    }
}
