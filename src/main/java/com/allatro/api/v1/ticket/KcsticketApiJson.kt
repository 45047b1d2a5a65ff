/*
 * Gson settings for the ticket service. gsonConfig returns a builder step that keeps Java field
 * names unchanged, and the TimeWindow adapter writes a window as its bare string value, e.g.
 * TimeWindow("9-11") as "9-11", and reads it back the same way.
 */
package com.allatro.api.v1.ticket

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * JSON of the ticket service, whose field names are camelCase.
 */
object KcsticketApiJson {

    @JvmStatic
    fun gsonConfig(): (GsonBuilder) -> Unit = { it.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY) }

    class PlainStringTimeWindowTypeAdapter : TypeAdapter<TimeWindow>() {
        override fun write(out: JsonWriter, value: TimeWindow) {
            out.value(value.value)
        }

        override fun read(reader: JsonReader): TimeWindow = TimeWindow(reader.nextString())
    }
}
