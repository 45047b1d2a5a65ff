/*
 * Fulfils the key-creator contract purely by delegation: key creation and activation go to the key
 * server's guest API, and the two lock-vendor registration calls go to the digital-key service. It
 * keeps no state and adds no logic, so results, errors and threading are exactly those of the two
 * clients.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo

internal class KeyCreatorApiClientImpl(
    private val kcsBaseClient: KcsBaseClient,
    private val dksClient: DksClient
) : KeyCreatorApiClient {

    override fun createKey(reservationId: String, locationId: String, appInstall: AllatroAppInstall) =
        kcsBaseClient.createKey(reservationId, locationId, appInstall)

    /**
     * Activation sends on just the reservation and key ids taken out of the creation info that
     * createKey returns.
     */
    override fun activateKey(keyCreationInfo: AllatroKeyCreationInfo) =
        kcsBaseClient.activateKey(keyCreationInfo.reservationId, keyCreationInfo.keyId)

    override fun getAssaAbloyInvitationCode(appInstallId: String) = dksClient.getAssaAbloyInvitationCode(appInstallId)

    override fun getDormakabaToken(appInstallId: String) = dksClient.getDormakabaToken(appInstallId)
}
