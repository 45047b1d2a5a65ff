/*
 * Runs one Incode verification: it puts the interview id into a request and sends it for the
 * reservation id through the client's kcsbase API, returning the response.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.IncodeVerificationRequest
import com.allatro.api.v1.IncodeVerificationResponse

internal class KcsBaseIncodeVerificationClientVerifyIncode(
    private val interviewId: String,
    private val client: KcsBaseIncodeVerificationClientImpl,
    private val reservationId: String
) : () -> IncodeVerificationResponse {
    override fun invoke(): IncodeVerificationResponse {
        val request = IncodeVerificationRequest().apply {
            // The qualified this is needed. Inside apply, a bare interviewId refers to the
            // request's own property, so the assignment would copy that property onto itself.
            this.interviewId = this@KcsBaseIncodeVerificationClientVerifyIncode.interviewId
        }
        return client.kcsbase.incodeVerification(reservationId, request)
    }
}
