/*
 * Declares the backend calls that key creators depend on: requesting and activating keys, and
 * fetching vendor registration codes.
 */
package com.allatro.mobilesdk.digitalkey

import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The backend calls a key creator makes.
 */
interface KeyCreatorApiClient {

    /**
     * The returned creation info is what activateKey later takes.
     */
    fun createKey(reservationId: String, locationId: String, appInstall: AllatroAppInstall): Single<AllatroKeyCreationInfo>

    fun activateKey(keyCreationInfo: AllatroKeyCreationInfo): Completable

    fun getAssaAbloyInvitationCode(appInstallId: String): Single<String>

    fun getDormakabaToken(appInstallId: String): Single<String>
}
