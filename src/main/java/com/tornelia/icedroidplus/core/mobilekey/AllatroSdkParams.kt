package com.tornelia.icedroidplus.core.mobilekey

/**
 * What the app needs to build the mobile-key SDK: its OAuth client and the key server's addresses.
 */
data class AllatroSdkParams(
        val oAuthClientId: String,
        val oAuthClientSecret: String,
        val oAuthRedirectUrl: String,
        val kcsBaseUrl: String,
        val kcsAccountBaseUrl: String
) {
    /** The settings gave what the SDK is built with (a public OAuth client has no secret). */
    fun isNotEmpty(): Boolean = oAuthClientId.isNotEmpty() && oAuthRedirectUrl.isNotEmpty() &&
            kcsBaseUrl.isNotEmpty() && kcsAccountBaseUrl.isNotEmpty()
}
