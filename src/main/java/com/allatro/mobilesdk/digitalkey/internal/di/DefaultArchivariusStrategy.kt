/*
 * Supplies the uploader that Archivarius uses for log uploads. It builds a KcsLogUploader over a
 * KcsMixApi aimed at the environment's base API and passes the SDK credentials provider along to
 * it.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import android.content.Context
import com.allatro.android.archivarius.ArchivariusStrategy
import com.allatro.android.archivarius.uploaders.CloudLogUploader
import com.allatro.logging.internal.KcsLogUploader
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.intelity.mix.apis.KcsMixApi

/**
 * Uploads the SDK's logs to the log service of the environment's key server.
 */
internal class DefaultArchivariusStrategy(
    private val environment: ApiEnvironment,
    private val credentialsProvider: AllatroSdkCredentialsProvider,
    context: Context,
    module: AllatroSdkBuilderModule
) : ArchivariusStrategy.Strategy {

    /**
     * Builds a fresh API client and uploader on every call; nothing is cached in this class.
     */
    override fun logUploader(): CloudLogUploader = KcsLogUploader(KcsMixApi(environment.baseApi), credentialsProvider)
}
