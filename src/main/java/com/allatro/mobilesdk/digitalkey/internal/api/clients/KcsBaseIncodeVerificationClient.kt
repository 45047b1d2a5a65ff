/*
 * Contract for verifying an Incode interview against a reservation, yielding the response as a
 * Single.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.IncodeVerificationResponse
import io.reactivex.Single

interface KcsBaseIncodeVerificationClient {
    fun verifyIncode(reservationId: String, interviewId: String): Single<IncodeVerificationResponse>
}
