/*
 * JSON body of the read call, sent as the is_read flag.
 */
package com.intelity.cacao.models

import com.google.gson.annotations.SerializedName

data class MarkReadMessageRequest(@SerializedName("is_read") val isRead: Boolean)
