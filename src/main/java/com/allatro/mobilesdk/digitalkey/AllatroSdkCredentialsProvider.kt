package com.allatro.mobilesdk.digitalkey

/**
 * Gives the SDK the guest's API token.
 */
interface AllatroSdkCredentialsProvider {

    /**
     * The current token; may block while an expired token is renewed.
     */
    fun getApiToken(): String

    /**
     * Renews the token after the server refused it.
     */
    fun forceTokenUpdate()
}
