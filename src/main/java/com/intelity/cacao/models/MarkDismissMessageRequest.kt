/*
 * JSON body of the dismiss call, sent as the is_dismissed flag.
 */
package com.intelity.cacao.models

import com.google.gson.annotations.SerializedName

data class MarkDismissMessageRequest(@SerializedName("is_dismissed") val isDismissed: Boolean)
