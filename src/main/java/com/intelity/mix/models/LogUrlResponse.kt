/*
 * Reply holding the URL a log file is uploaded to.
 */
package com.intelity.mix.models

import com.google.gson.annotations.SerializedName

data class LogUrlResponse(@SerializedName("url") val url: String)
