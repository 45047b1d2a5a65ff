/*
 * Reply of the refresh call, read from snake_case JSON names.
 */
package com.intelity.mycheck.models

import com.google.gson.annotations.SerializedName

data class RefreshToken(
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("publishable_key") val publishableKey: String
)
