/*
 * Uploads one file in two steps: LogUrlGeneratorApi names a URL for the file name and type, then
 * OkHttp PUTs the file there as text/plain. Any status outside 200-299 becomes an IOException,
 * which Archivarius treats as a failed upload, so it keeps the file.
 */
package com.allatro.android.archivarius.uploaders

import com.allatro.android.archivarius.data.LogType
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads a log file to the URL the backend hands out for it.
 */
open class CloudLogUploader(private val api: LogUrlGeneratorApi, private val client: OkHttpClient) {

    interface LogUrlGeneratorApi {
        fun generateLogUrl(logName: String, logType: LogType): LogUrl

        data class LogUrl(val url: String)
    }

    @Throws(IOException::class)
    open fun upload(file: File, logType: LogType) {
        val url = api.generateLogUrl(file.name, logType).url
        val request = Request.Builder().url(url).put(file.asRequestBody("text/plain".toMediaType())).build()
        // use closes the response even when the status check throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Log upload of ${file.name} failed: ${response.code}")
        }
    }
}
