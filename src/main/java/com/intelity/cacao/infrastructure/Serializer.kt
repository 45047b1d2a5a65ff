/*
 * Shared Gson for this API's requests and replies. OffsetDateTime is written as its ISO toString()
 * text and read back with OffsetDateTime.parse, which throws on unreadable text.
 */
package com.intelity.cacao.infrastructure

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import org.threeten.bp.OffsetDateTime

object Serializer {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(OffsetDateTime::class.java, JsonSerializer<OffsetDateTime> { value, _, _ -> JsonPrimitive(value.toString()) })
        .registerTypeAdapter(OffsetDateTime::class.java, JsonDeserializer { json, _, _ -> OffsetDateTime.parse(json.asString) })
        .create()
}
