/*
 * JSON body of the log URL call, with snake_case names.
 */
package com.intelity.mix.models

import com.google.gson.annotations.SerializedName

data class LogUrlRequest(
    @SerializedName("log_name") val logName: String,
    @SerializedName("log_type") val logType: String,
    @SerializedName("device_type") val deviceType: DeviceType
)
