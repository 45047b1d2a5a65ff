/*
 * Gson target for the folio JSON, mapping its "bills" array to Folio objects.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.google.gson.annotations.SerializedName
import com.allatro.mobilesdk.digitalkey.api.Folio

data class FolioResponse(
        @SerializedName("bills")
        val bills: List<Folio>
)
