/*
 * Fulfills CloudLogUploader's URL lookup through KcsMixApi: it sends the file name, the LogType
 * name in lowercase and the configured device type, then wraps the returned URL. Locale.US keeps
 * the lowercasing the same whatever the device language.
 */
package com.allatro.android.archivarius.uploaders

import com.allatro.android.archivarius.data.LogType
import com.intelity.mix.apis.KcsMixApi
import com.intelity.mix.models.DeviceType
import com.intelity.mix.models.LogUrlRequest
import java.util.Locale

/**
 * Asks the key server's log service for an upload URL.
 */
open class KcsLogUrlGeneratorApi(private val kcsmix: KcsMixApi, private val deviceType: DeviceType) :
    CloudLogUploader.LogUrlGeneratorApi {

    override fun generateLogUrl(logName: String, logType: LogType): CloudLogUploader.LogUrlGeneratorApi.LogUrl =
        CloudLogUploader.LogUrlGeneratorApi.LogUrl(
            kcsmix.generateLogUrl(LogUrlRequest(logName, logType.name.lowercase(Locale.US), deviceType)).url
        )
}
