/*
 * Checks a scanned identity document's last name against a reservation through the Kcsbase API,
 * returning the response as a Single. The blocking API call runs inside prepareApiRequest, which
 * wraps it with safeSingleFromRunnable and then applies outdated-token handling using the
 * credentials provider.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.api.v1.AcuantLastNameVerificationRequest
import com.allatro.api.v1.AcuantVerificationResponse
import com.allatro.api.v1.Kcsbase
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import io.reactivex.Single

class KcsBaseLastNameMatchClientImpl(
    private val kcsbase: Kcsbase,
    private val credentialsProvider: AllatroSdkCredentialsProvider,
    private val logger: Logger
) : KcsBaseLastNameMatchClient {
    override fun matchDocumentNameWithReservation(
        reservationId: String,
        documentId: String
    ): Single<AcuantVerificationResponse> {
        return prepareApiRequest {
            // The request body carries only the document id; the reservation id is passed as a
            // separate argument to the API call.
            val request = AcuantLastNameVerificationRequest().also { it.setDocumentId(documentId) }
            kcsbase.matchDocumentNameWithReservation(reservationId, request)
        }
    }

    // Wraps the blocking call in a safe Single and handles outdated tokens
    private fun <T> prepareApiRequest(runnable: () -> T): Single<T> {
        return safeSingleFromRunnable(logger, runnable)
            .handleOutdatedToken(logger, credentialsProvider)
    }
}
