/*
 * Turns each verification into a no-argument function object and wraps it as a Single through
 * prepareApiRequest. The logger and credentials provider are shared by every call. kcsbase is
 * public so the function object can reach the API through this client.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.api.v1.IncodeVerificationResponse
import com.allatro.api.v1.Kcsbase
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import io.reactivex.Single

internal class KcsBaseIncodeVerificationClientImpl(
    val kcsbase: Kcsbase,
    private val credentialsProvider: AllatroSdkCredentialsProvider,
    private val logger: Logger
) : KcsBaseIncodeVerificationClient {

    override fun verifyIncode(
        reservationId: String,
        interviewId: String
    ): Single<IncodeVerificationResponse> {
        return KcsBaseIncodeVerificationClientVerifyIncode(interviewId, this, reservationId)
            .prepareApiRequest()
    }

    /**
     * Works on any () -> T. It hands the function to safeSingleFromRunnable with the logger, then
     * applies handleOutdatedToken with the credentials provider to the resulting Single.
     */
    private fun <T> (() -> T).prepareApiRequest(): Single<T> {
        return safeSingleFromRunnable(logger, this)
            .handleOutdatedToken(logger, credentialsProvider)
    }
}
