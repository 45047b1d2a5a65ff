package com.allatro.mobilesdk.digitalkey.internal.api.models

import com.google.gson.annotations.SerializedName

/**
 * Allatro case simplified interface for AppInstall wrapper
 */
data class AllatroAppInstall(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("appInstallId")
    val appInstallId: String
) : SdkInternalAppInstall()
