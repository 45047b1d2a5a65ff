/*
 * Keeps the guest's OAuth tokens in SharedPreferences and gets them from the account server's
 * oauth/token endpoint. performAuth and forceTokenUpdate both funnel into requestTokens, which
 * adds the client id and secret to the form, posts it and stores the access token, refresh token
 * and expiry. getApiToken and forceTokenUpdate are synchronized on the instance, so concurrent
 * callers never run two refreshes at once.
 */
package com.allatro.auth

import android.content.SharedPreferences
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import io.reactivex.Completable
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The guest's OAuth tokens: got for the authorization code of the sign-in page, kept in the preferences
 * and renewed with the refresh token. When the account server refuses the refresh token the guest has to
 * sign in again: the tokens are wiped and [onForcedLogout] runs.
 */
class AllatroBaseCredentialsProvider internal constructor(
    val authConfig: AllatroAuthConfiguration,
    private val preferences: SharedPreferences,
    private val httpClient: OkHttpClient,
    private val onForcedLogout: () -> Unit,
    private val logger: Logger
) : AllatroSdkCredentialsProvider {

    /**
     * Exchanges the authorization code for tokens.
     */
    fun performAuth(authCode: String): Completable = Completable.fromAction {
        // Blocks the thread the Completable is subscribed on; any thrown exception becomes the
        // Completable's error.
        requestTokens(FormBody.Builder().add("grant_type", "authorization_code").add("code", authCode)
            .add("redirect_uri", authConfig.redirectUrl))
        logger.info("Signed in")
    }

    /**
     * Forgets the tokens (log out).
     */
    fun wipe() {
        preferences.edit().clear().apply()
    }

    @Synchronized
    override fun getApiToken(): String {
        val token = preferences.getString(ACCESS_TOKEN, null) ?: throw IllegalStateException("Not signed in")
        // EXPIRES_AT defaults to 0, which is always in the past, so a missing expiry forces a
        // refresh; a token stored at t with expires_in 3600 is reused until t + 3,600,000 ms.
        if (System.currentTimeMillis() < preferences.getLong(EXPIRES_AT, 0)) return token
        forceTokenUpdate()
        return preferences.getString(ACCESS_TOKEN, null) ?: throw IllegalStateException("Not signed in")
    }

    @Synchronized
    override fun forceTokenUpdate() {
        val refreshToken = preferences.getString(REFRESH_TOKEN, null) ?: throw IllegalStateException("Not signed in")
        try {
            requestTokens(FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken))
        } catch (e: TokenRefusedException) {
            // Only a refused grant signs the guest out; other IOExceptions, such as timeouts,
            // propagate and keep the tokens for a retry.
            logger.error("Refresh token is refused - sign-in is needed", e)
            wipe()
            onForcedLogout()
            throw e
        }
    }

    private fun requestTokens(form: FormBody.Builder) {
        val request = Request.Builder()
            .url(authConfig.apiEnvironment.accountApiUri.buildUpon().appendEncodedPath("oauth/token").build().toString())
            .post(form.add("client_id", authConfig.clientId).add("client_secret", authConfig.clientSecret).build())
            .build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // 400 and 401 count as a refused grant and become TokenRefusedException, checked
            // before the general status test.
            if (response.code == 400 || response.code == 401) throw TokenRefusedException("${response.code}: $body")
            if (!response.isSuccessful) throw IOException("Token request failed: ${response.code} $body")
            val json = JSONObject(body)
            // A reply without refresh_token keeps the stored one; a reply missing access_token or
            // expires_in throws in JSONObject before apply, so nothing is stored.
            preferences.edit()
                .putString(ACCESS_TOKEN, json.getString("access_token"))
                .putString(REFRESH_TOKEN, json.optString("refresh_token", preferences.getString(REFRESH_TOKEN, null)))
                .putLong(EXPIRES_AT, System.currentTimeMillis() + json.getLong("expires_in") * 1000)
                .apply()
        }
    }

    class TokenRefusedException(message: String) : IOException(message)

    private companion object {
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        const val EXPIRES_AT = "expires_at"
    }
}
