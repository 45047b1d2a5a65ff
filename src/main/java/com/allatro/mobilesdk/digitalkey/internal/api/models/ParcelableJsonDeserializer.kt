/*
 * Turns a JSON object into one of four API entity types by reading its "type" string and
 * delegating to the Gson context for the matching class, then returns the result as a Parcelable.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

import android.os.Parcelable

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.allatro.api.v1.AffiliateData
import com.allatro.api.v1.Entity
import com.allatro.api.v1.KeyData
import com.allatro.api.v1.LocationData
import com.allatro.api.v1.LocationTypeData

import java.lang.reflect.Type

/**
 * Class which handles json deserialization for classes that implement Parcelable interface
 */
class ParcelableJsonDeserializer : JsonDeserializer<Parcelable> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Parcelable? {
        return try {
            // The object's "type" field picks the class; a null json, a null context or an
            // unrecognised type yields a null entity.
            val entity: Entity? = json?.let { it.asJsonObject.get("type").asString }?.let { type ->
                when (type) {
                    "location_type" -> context?.deserialize<LocationTypeData>(json, LocationTypeData::class.java)
                    "key" -> context?.deserialize<KeyData>(json, KeyData::class.java)
                    "affiliate" -> context?.deserialize<AffiliateData>(json, AffiliateData::class.java)
                    "location" -> context?.deserialize<LocationData>(json, LocationData::class.java)
                    else -> null
                }
            }
            // A null entity passes through the nullable cast unchanged.
            entity as Parcelable?
        } catch (e: JsonParseException) {
            // Malformed content reported by Gson yields null instead of an exception.
            return null
        }
    }

}
