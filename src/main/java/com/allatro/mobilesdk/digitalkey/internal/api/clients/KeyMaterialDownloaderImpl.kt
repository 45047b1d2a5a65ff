/*
 * Fetches a URL with a plain GET through OkHttp and turns the response into a Maybe. A 202 gives
 * an empty Maybe, any other success code gives a Gson-parsed object of the requested class, and
 * every other code gives an error. The HTTP call runs synchronously inside safeSingleFromRunnable.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.google.gson.Gson
import com.allatro.android.logger.Logger
import io.reactivex.Maybe
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Key material downloader.
 *
 * The purpose of this class is to try and download a file from a given download url.
 *
 */
internal class KeyMaterialDownloaderImpl(
    private val gson: Gson,
    internal val okHttpClient: OkHttpClient,
    private val logger: Logger) : KeyMaterialDownloader {

    override fun <T> downloadKeyMaterial(keyRetrievalUrl: String, responseClass: Class<T>): Maybe<T> {
        return safeSingleFromRunnable(logger) {
            val request = Request.Builder()
                .url(keyRetrievalUrl)
                .get()
                .build()
            okHttpClient.newCall(request).execute()
        }.flatMapMaybe { response -> response.use {
            when {
                // This is checked before isSuccessful because 202 is itself a 2xx code and would
                // otherwise be parsed as JSON.
                it.code == 202 -> {
                    Maybe.empty() // 202 Accepted yields no key material
                }
                it.isSuccessful -> {
                    it.body?.charStream()?.let { responseBodyCharStream ->
                        Maybe.just(gson.fromJson(responseBodyCharStream, responseClass))
                    } ?: Maybe.error(IllegalStateException("Empty $it"))
                }
                else -> {
                    Maybe.error(IOException("$it"))
                }
            }
        } }
    }
}
