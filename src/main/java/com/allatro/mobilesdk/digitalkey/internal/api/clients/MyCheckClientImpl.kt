/*
 * Runs MyCheck gateway calls with a fresh auth token. createRequest fetches the token and stores
 * it in the shared static ApiClient.accessToken, then runs the request, so the token is always set
 * before the call. A ClientException with status 401 becomes AuthError, and the result then goes
 * through handleOutdatedTokenOpenApi.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.intelity.mycheck.apis.MyCheckGatewayApi
import com.intelity.mycheck.infrastructure.ApiClient
import com.intelity.mycheck.infrastructure.ClientException
import com.intelity.mycheck.models.RefreshToken
import com.intelity.mycheck.models.RefreshTokenRequest
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import io.reactivex.Single

internal class MyCheckClientImpl(private val myCheckGatewayApi: MyCheckGatewayApi,
                                 private val credentialsProvider: AllatroSdkCredentialsProvider,
                                 private val logger: Logger) : MyCheckClient {

    private fun <T> createRequest(apiRequest: () -> T): Single<T> {
        val single = credentialsProvider.getAuthTokenAsync(logger)
            .doOnSuccess { ApiClient.accessToken = it } // Assign token to api client
            .flatMap { safeSingleFromRunnable(logger) { apiRequest() } }
            .onErrorResumeNext { error ->
                // Convert to auth error if 401 has been thrown
                if (error is ClientException && error.statusCode == 401) {
                    Single.error(AuthError())
                } else {
                    Single.error(error) // else report original error
                }
            }

        return single.handleOutdatedTokenOpenApi(logger, credentialsProvider)
    }

    override fun getRefreshToken(affiliateId: String): Single<RefreshToken> = createRequest {
        myCheckGatewayApi.refreshToken(RefreshTokenRequest(affiliateId))
    }
}
