/*
 * Sends one blocking HTTP call per request(). The body is serialized with Serializer.gson, the
 * bearer header is taken from accessToken at call time, and the reply is parsed into the requested
 * Type. Every ApiClient shares the companion's builder, and each instance builds its own client
 * from it when constructed.
 */
package com.intelity.mycheck.infrastructure

import java.io.IOException
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the API's JSON requests. The client is built from the shared [builder] when the API object is made.
 */
open class ApiClient(val baseUrl: String) {

    companion object {
        /** Token sent as the bearer token of every request. */
        var accessToken: String? = null

        @JvmStatic
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
    }

    /**
     * Built once per instance, so changes to builder made afterwards reach only ApiClients created
     * later.
     */
    private val client: OkHttpClient = builder.build()

    /**
     * Blocks the calling thread until the reply has been read, so on Android it must run off the
     * main thread.
     */
    protected fun <T> request(method: String, path: String, body: Any?, type: Type): T {
        // A null body gives no request body, which a GET needs.
        val requestBody = body?.let { Serializer.gson.toJson(it).toRequestBody("application/json".toMediaType()) }
        val request = Request.Builder().url(baseUrl + path).method(method, requestBody)
            .apply { accessToken?.let { header("Authorization", "Bearer $it") } }
            .build()
        // use closes the response even when one of the checks below throws.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string()
            // For example, a 401 throws ClientException with the reply text. Other non-2xx codes,
            // such as 500, throw IOException.
            if (response.code in 400..499) throw ClientException(text ?: response.message, response.code)
            if (!response.isSuccessful) throw IOException("${response.code} ${response.message}: $text")
            @Suppress("UNCHECKED_CAST")
            return if (type == Unit::class.java) Unit as T else Serializer.gson.fromJson(text, type)
        }
    }
}
