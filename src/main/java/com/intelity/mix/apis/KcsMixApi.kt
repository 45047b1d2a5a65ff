/*
 * POSTs a LogUrlRequest as JSON and returns the parsed LogUrlResponse holding the upload URL.
 */
package com.intelity.mix.apis

import com.intelity.mix.infrastructure.ApiClient
import com.intelity.mix.models.LogUrlRequest
import com.intelity.mix.models.LogUrlResponse

/**
 * The key server's log service: hands out the URL a log file is uploaded to.
 */
class KcsMixApi(basePath: String) : ApiClient(basePath) {

    /**
     * A 4xx reply throws ClientException and other failures throw IOException, as request decides.
     */
    fun generateLogUrl(logUrlRequest: LogUrlRequest): LogUrlResponse =
        request("POST", "/mix/v1/logs/url", logUrlRequest, LogUrlResponse::class.java)
}
