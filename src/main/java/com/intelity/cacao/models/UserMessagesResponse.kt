/*
 * Reply of the messages call; the list sits under the data key.
 */
package com.intelity.cacao.models

import com.google.gson.annotations.SerializedName

data class UserMessagesResponse(@SerializedName("data") val data: List<UserMessage>)
