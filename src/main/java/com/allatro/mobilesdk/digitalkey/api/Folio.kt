/*
 * Holds a folio as Gson maps it: its bill items and current balance.
 */
package com.allatro.mobilesdk.digitalkey.api

import com.google.gson.annotations.SerializedName

data class Folio(
    @SerializedName("billItems") val billItems: List<BillItem>,
    @SerializedName("currentBalance") val currentBalance: MoneyAmount
)
