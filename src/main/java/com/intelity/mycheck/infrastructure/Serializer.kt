/*
 * A plain Gson shared by this API's requests and replies.
 */
package com.intelity.mycheck.infrastructure

import com.google.gson.Gson

object Serializer {
    val gson = Gson()
}
