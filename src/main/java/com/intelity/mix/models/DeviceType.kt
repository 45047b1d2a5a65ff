/*
 * Device kinds a log request can name; Gson writes them as their text.
 */
package com.intelity.mix.models

import com.google.gson.annotations.SerializedName

enum class DeviceType(val value: String) {
    @SerializedName("android") ANDROID("android")
}
