package com.allatro.mobilesdk.digitalkey.api

import com.google.gson.annotations.SerializedName

internal data class MoneyAmount(
    @SerializedName("amount")
    val amount: Float,
    @SerializedName("currencyCode")
    val currencyCode: String?
)
