/*
 * Downloads a folio with a plain OkHttp GET and turns any non-2xx response into a FolioException
 * carrying the status code and message. It parses the body with Gson into FolioResponse and
 * returns only its first bill.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.google.gson.Gson
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import io.reactivex.Single

class FolioDownloaderImpl(
        private val gson: Gson,
        private val okHttpClient: OkHttpClient,
        private val logger: Logger
) : FolioDownloader {

    override fun downloadFolio(url: String): Single<Folio> =
            safeSingleFromRunnable(logger) {
                okHttpClient
                        .newCall(
                                Request.Builder()
                                        .url(url)
                                        .get()
                                        .build()
                        )
                        .execute()

            }.map { response ->
                // Only completed responses get here, so connectivity problems are already ruled out
                if (!response.isSuccessful) {
                    // isSuccessful covers codes 200 to 299, so for example a 404 becomes
                    // FolioException(404, "Not Found"), and the thrown exception turns into an
                    // error of the Single.
                    throw FolioException(response.code(), response.message())
                }
                // string() reads the whole body into memory.
                val body = response.body().string()
                mapFolioResponse(body)
            }

    /**
     * An empty bills list makes the index throw, which becomes the Single's error when this is
     * called from downloadFolio.
     */
    fun mapFolioResponse(folioJson: String) : Folio =
            gson.fromJson(folioJson, FolioResponse::class.java).bills[0]
}
