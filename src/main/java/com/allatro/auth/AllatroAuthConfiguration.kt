package com.allatro.auth

import com.allatro.mobilesdk.digitalkey.ApiEnvironment

/**
 * The app's OAuth client at the account server of [apiEnvironment].
 */
data class AllatroAuthConfiguration(
    val clientId: String,
    val clientSecret: String,
    val redirectUrl: String,
    val apiEnvironment: ApiEnvironment
)
