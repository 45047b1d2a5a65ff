/*
 * Builds a cloud log uploader whose URL generator asks the mix API for Android log upload URLs,
 * authenticating with a token from the credentials provider. The uploader also gets its own new
 * OkHttpClient.
 */
package com.allatro.logging.internal

import com.intelity.mix.apis.KcsMixApi
import com.intelity.mix.infrastructure.ApiClient
import com.intelity.mix.infrastructure.ClientException
import com.intelity.mix.models.DeviceType
import com.allatro.android.archivarius.data.LogType
import com.allatro.android.archivarius.uploaders.CloudLogUploader
import com.allatro.android.archivarius.uploaders.KcsLogUrlGeneratorApi
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import java.net.HttpURLConnection
import okhttp3.OkHttpClient

class KcsLogUploader(
    kcsmix: KcsMixApi,
    credentialsProvider: AllatroSdkCredentialsProvider
) : CloudLogUploader(
    // Sets the access token before each request and retries once with a
    // refreshed token when the server answers 401.
    object : KcsLogUrlGeneratorApi(kcsmix, DeviceType.ANDROID) {
        override fun generateLogUrl(logName: String, logType: LogType): CloudLogUploader.LogUrlGeneratorApi.LogUrl {
            // The token is stored on ApiClient's companion object rather than passed in, so it
            // must be set before super runs for the request to carry it.
            ApiClient.Companion.setAccessToken(credentialsProvider.getApiToken())
            try {
                return super.generateLogUrl(logName, logType)
            } catch (e: ClientException) {
                if (e.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // the token expired, refresh it and retry.
                    credentialsProvider.forceTokenUpdate()
                    ApiClient.Companion.setAccessToken(credentialsProvider.getApiToken())
                    // A second 401 here is not caught and reaches the caller, so there is at most
                    // one retry per call.
                    return super.generateLogUrl(logName, logType)
                } else {
                    // Any other client error goes to the caller unchanged, with no token refresh.
                    throw e
                }
            }
        }
    }, OkHttpClient()
)
