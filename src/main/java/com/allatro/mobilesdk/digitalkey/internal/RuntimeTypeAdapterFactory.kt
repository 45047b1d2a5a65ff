/*
 * Lets Gson read and write one base type as several subtypes told apart by a label field. When
 * Gson asks for exactly the base type, create() builds one delegate adapter per registered
 * subtype, and the returned adapter picks a delegate by the value's class on writing and by the
 * JSON label on reading. Register every subtype before Gson first asks for the base type, since
 * create() copies the registrations into its own maps.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Reads and writes the subtypes of a base type, told apart by the label in [typeFieldName]. Subtypes may
 * hold the label in a field of their own; otherwise it is added on writing.
 */
internal class RuntimeTypeAdapterFactory<T> private constructor(
    private val baseType: Class<T>,
    private val typeFieldName: String
) : TypeAdapterFactory {

    /**
     * Keeps insertion order; registering the same label again replaces its subtype.
     */
    private val labelToSubtype = LinkedHashMap<String, Class<out T>>()

    fun registerSubtype(type: Class<out T>, label: String): RuntimeTypeAdapterFactory<T> = apply {
        labelToSubtype[label] = type
    }

    override fun <R> create(gson: Gson, type: TypeToken<R>): TypeAdapter<R>? {
        if (type.rawType != baseType) return null
        @Suppress("UNCHECKED_CAST")
        val delegates = labelToSubtype.mapValues { gson.getDelegateAdapter(this, TypeToken.get(it.value)) as TypeAdapter<R> }
        // Reverse map used for writing; if two labels share one subtype, the later-registered
        // label wins.
        val labels: Map<Class<*>, String> = labelToSubtype.entries.associate { (label, subtype) -> subtype to label }
        return object : TypeAdapter<R>() {
            override fun write(out: JsonWriter, value: R) {
                // Lookup is by exact class, so an instance of a subclass of a registered subtype
                // also throws here.
                val label = labels[(value as Any).javaClass]
                    ?: throw JsonParseException("Subtype ${value.javaClass.name} of ${baseType.name} is not registered")
                val json = delegates.getValue(label).toJsonTree(value).asJsonObject
                // With typeFieldName "type" and label "card", a subtype lacking that field gets
                // "type":"card" added; one that already writes it keeps its own value.
                if (!json.has(typeFieldName)) json.addProperty(typeFieldName, label)
                TypeAdapters.JSON_ELEMENT.write(out, json)
            }

            override fun read(reader: JsonReader): R {
                val json = JsonParser.parseReader(reader)
                // Only a missing field reaches this exception; a field holding JSON null fails
                // inside asString, and non-object JSON fails in asJsonObject.
                val label = json.asJsonObject.get(typeFieldName)?.asString
                    ?: throw JsonParseException("No '$typeFieldName' in $json")
                val delegate = delegates[label] ?: throw JsonParseException("Unknown ${baseType.name} subtype '$label'")
                return delegate.fromJsonTree(json)
            }
        }.nullSafe()
    }

    companion object {
        fun <T> of(baseType: Class<T>, typeFieldName: String) = RuntimeTypeAdapterFactory(baseType, typeFieldName)
    }
}
