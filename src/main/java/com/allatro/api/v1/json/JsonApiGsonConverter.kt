/*
 * Retrofit Converter that reads and writes bodies with Gson in one fixed charset. fromBody reads
 * the whole stream to text first, returns null for blank text as well as empty text, and wraps
 * both read and parse failures in ConversionException. toBody tags the JSON bytes with the mime
 * type and charset, e.g. "application/vnd.api+json; charset=UTF-8".
 */
package com.allatro.api.v1.json

import com.google.gson.Gson
import java.lang.reflect.Type
import java.nio.charset.Charset
import retrofit.converter.ConversionException
import retrofit.converter.Converter
import retrofit.mime.TypedByteArray
import retrofit.mime.TypedInput
import retrofit.mime.TypedOutput

/**
 * Converter for JSON:API documents ({"data": ..., "included": [...]}), whose shape the model classes
 * mirror. An empty body reads as null.
 */
class JsonApiGsonConverter @JvmOverloads constructor(
    private val gson: Gson,
    private val charset: String = "UTF-8",
    private val mimeType: String = "application/vnd.api+json"
) : Converter {

    override fun fromBody(body: TypedInput, type: Type): Any? {
        val text = try {
            body.`in`().reader(Charset.forName(charset)).use { it.readText() }
        } catch (e: Exception) {
            throw ConversionException(e)
        }
        if (text.isBlank()) return null
        return try {
            gson.fromJson<Any>(text, type)
        } catch (e: RuntimeException) {
            throw ConversionException(e)
        }
    }

    override fun toBody(value: Any): TypedOutput =
        TypedByteArray("$mimeType; charset=$charset", gson.toJson(value).toByteArray(Charset.forName(charset)))
}
