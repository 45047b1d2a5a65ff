/*
 * Holds one bill line as Gson maps it from JSON, with "description" read into itemDescription; all
 * fields except amount and date may be null.
 */
package com.allatro.mobilesdk.digitalkey.api

import com.google.gson.annotations.SerializedName
import org.threeten.bp.LocalDate

data class BillItem(
    @SerializedName("amount") val amount: MoneyAmount,
    @SerializedName("date") val date: LocalDate,
    @SerializedName("description") val itemDescription: String?,
    @SerializedName("transactionCode") val transactionCode: String?,
    @SerializedName("originalRoom") val originalRoom: String?
)
