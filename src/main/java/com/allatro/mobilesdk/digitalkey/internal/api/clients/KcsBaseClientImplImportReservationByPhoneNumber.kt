/*
 * Sends phone, verification code and last name in one request and returns the server's reservation
 * list unchanged. Nothing is caught or mapped here, so every failure reaches the caller.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.PhoneImportReservationRequest
import com.allatro.api.v1.ReservationData

internal class KcsBaseClientImplImportReservationByPhoneNumber(
    private val phone: String,
    private val verificationCode: String,
    private val lastName: String,
    private val client: KcsBaseClientImpl
) : () -> List<ReservationData> {

    override fun invoke(): List<ReservationData> {
        val request = PhoneImportReservationRequest()
        request.phone = phone
        request.code = verificationCode
        request.lastName = lastName
        return client.kcsbase.importReservationsByPhoneNumberAndLastName(request)
    }
}
