/*
 * Gets a vendor-specific registration value for an app install from DigitalKeyService. Each method
 * calls the matching register endpoint inside safeSingleFromRunnable, keeps one string field from
 * the response and passes the Single through handleOutdatedToken with the credentials provider.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.api.v1.dks.DigitalKeyService
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import io.reactivex.Single

class DksClientImpl(
        private val digitalKeyService: DigitalKeyService,
        private val credentialsProvider: AllatroSdkCredentialsProvider,
        private val logger: Logger
) : DksClient {

    override fun getAssaAbloyInvitationCode(appInstallId: String): Single<String> =
            safeSingleFromRunnable (logger) {
                digitalKeyService.registerAssaAbloyEndpoint(appInstallId)
            }.map { it.assaAbloyInvitationCode }
                    .handleOutdatedToken(logger, credentialsProvider)

    override fun getDormakabaToken(appInstallId: String): Single<String> =
            safeSingleFromRunnable (logger) {
                digitalKeyService.registerDormakabaEndpoint(appInstallId)
            }.map { it.dormakabaToken }
                    .handleOutdatedToken(logger, credentialsProvider)
}
