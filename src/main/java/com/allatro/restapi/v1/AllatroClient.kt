/*
 * Produces Retrofit 1 RestAdapter builders for one service, configured through
 * AllatroClient.Builder. The builder composes several parts: the base URL with the service path, a
 * Gson, any caller configuration steps, and a User-Agent made from the package name and the
 * Android release. The Gson uses snake_case names and writes the ThreeTen date and time types as
 * their ISO text. createRestAdapter then applies these parts to each new adapter builder. Unless
 * doNotEnforceSingleton() is called, the first client built is kept for the whole process and
 * returned by every later build().
 */
package com.allatro.restapi.v1

import android.content.Context
import android.os.Build
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.OffsetDateTime
import retrofit.RequestInterceptor
import retrofit.RestAdapter
import retrofit.converter.GsonConverter

/**
 * REST client of one key-server service: its base URL, its Gson (snake_case JSON names, ISO dates) and the
 * headers every request carries.
 */
class AllatroClient private constructor(
    private val baseUrl: String,
    private val debug: Boolean,
    private val userAgent: String,
    private val interceptor: ((RequestInterceptor.RequestFacade) -> Unit)?,
    val gson: Gson
) {

    /**
     * Returns a new builder on every call, so a caller can add its own settings before calling
     * build() on it.
     */
    fun createRestAdapter(): RestAdapter.Builder = RestAdapter.Builder()
        .setEndpoint(baseUrl)
        .setConverter(GsonConverter(gson))
        .setLogLevel(if (debug) RestAdapter.LogLevel.FULL else RestAdapter.LogLevel.NONE)
        .setRequestInterceptor { request ->
            request.addHeader("User-Agent", userAgent)
            // The caller's interceptor runs after User-Agent has been added, on every request of
            // every adapter made here.
            interceptor?.invoke(request)
        }

    class Builder(private val context: Context) {
        private var debug = false
        /**
         * Stays empty until defaultBaseUrl is called; build() does not check it.
         */
        private var baseUrl = ""
        private val gsonConfigs = mutableListOf<(GsonBuilder) -> Unit>()
        private var interceptor: ((RequestInterceptor.RequestFacade) -> Unit)? = null
        private var enforceSingleton = true

        fun debug(debug: Boolean) = apply { this.debug = debug }

        /**
         * One or more trailing slashes of baseUrl are removed before servicePath is appended. For
         * example, "base/" and "/keys" give "base/keys". servicePath itself is used as given.
         */
        fun defaultBaseUrl(baseUrl: String, servicePath: String) = apply { this.baseUrl = baseUrl.trimEnd('/') + servicePath }

        /** Adds a configuration step of the Gson; steps run in the order given. */
        fun gson(config: (GsonBuilder) -> Unit) = apply { gsonConfigs += config }

        fun requestInterceptor(interceptor: (RequestInterceptor.RequestFacade) -> Unit) = apply { this.interceptor = interceptor }

        /** Without this call, build() hands out the one client of the process. */
        fun doNotEnforceSingleton() = apply { enforceSingleton = false }

        fun build(): AllatroClient {
            // An existing singleton is returned as it is, and every setting made on this builder
            // is ignored.
            if (enforceSingleton) singleton?.let { return it }
            // Field names map to snake_case; for example, a field named checkInDate is read from
            // and written to check_in_date.
            val gsonBuilder = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            isoAdapter(gsonBuilder, Instant::class.java, Instant::parse)
            isoAdapter(gsonBuilder, LocalDate::class.java, LocalDate::parse)
            isoAdapter(gsonBuilder, LocalTime::class.java, LocalTime::parse)
            isoAdapter(gsonBuilder, OffsetDateTime::class.java, OffsetDateTime::parse)
            // Caller steps run after the ISO adapters are registered and in the order they were
            // added.
            gsonConfigs.forEach { it(gsonBuilder) }
            // For example, package name "com.example" on Android 13 gives "com.example (Android
            // 13)".
            val userAgent = "${context.packageName} (Android ${Build.VERSION.RELEASE})"
            val client = AllatroClient(baseUrl, debug, userAgent, interceptor, gsonBuilder.create())
            // Stored only when enforcing, so a client built after doNotEnforceSingleton() never
            // becomes the shared one.
            if (enforceSingleton) singleton = client
            return client
        }

        private fun <T> isoAdapter(builder: GsonBuilder, type: Class<T>, parse: (String) -> T) {
            // A value is written as its toString() text and read back through the given parse
            // function. That function throws DateTimeParseException on text it cannot read.
            builder.registerTypeAdapter(type, JsonSerializer<T> { value, _, _ -> JsonPrimitive(value.toString()) })
            builder.registerTypeAdapter(type, JsonDeserializer { json, _, _ -> parse(json.asString) })
        }
    }

    private companion object {
        /**
         * Volatile, so a client stored by one thread is seen by build() on another.
         */
        @Volatile
        var singleton: AllatroClient? = null
    }
}
