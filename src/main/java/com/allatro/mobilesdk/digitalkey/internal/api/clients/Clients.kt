/*
 * Declares the asynchronous contracts for the SDK's smaller backend calls and downloads, each
 * returning an RxJava Single, Maybe or Completable, together with the exceptions for folio server
 * errors and a refused API token.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.AcuantVerificationResponse
import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.allatro.mobilesdk.digitalkey.api.UserMessagesGroup
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.intelity.mycheck.models.RefreshToken
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Compares a document, given by its id, with the reservation; the verdict arrives as the response
 * object.
 */
interface KcsBaseLastNameMatchClient {
    fun matchDocumentNameWithReservation(reservationId: String, documentId: String): Single<AcuantVerificationResponse>
}

/**
 * The digital-key service, which registers an app install with a lock vendor's backend.
 */
interface DksClient {
    /**
     * Single gives exactly one string or an error, never an empty result.
     */
    fun getAssaAbloyInvitationCode(appInstallId: String): Single<String>

    fun getDormakabaToken(appInstallId: String): Single<String>
}

interface KcsTicketClient {
    /** [timeOfCheckIn] in epoch milliseconds. */
    fun postExpeditedCheckInRequest(appInstall: AllatroAppInstall, reservationId: String, notes: String, timeOfCheckIn: Long): Single<TicketDetailsResponse>

    fun postEmailFolioRequest(appInstall: AllatroAppInstall, reservationId: String, email: String): Single<TicketDetailsResponse>
}

interface KcsCacaoClient {
    fun getMessagesForReservation(reservationId: String): Single<List<UserMessagesGroup>>

    /**
     * The boolean lets one call both set and clear the flag; Completable reports only success or
     * error.
     */
    fun markMessageRead(reservationId: String, messageId: String, isRead: Boolean): Completable

    fun markMessageDismissed(reservationId: String, messageId: String, isDismissed: Boolean): Completable
}

interface MyCheckClient {
    fun getRefreshToken(affiliateId: String): Single<RefreshToken>
}

interface FolioDownloader {
    fun downloadFolio(url: String): Single<Folio>
}

/**
 * The folio server answered with an error.
 */
class FolioException(val errorCode: Int, message: String?) : Exception(message)

/**
 * responseClass names the type to parse into, since T alone is erased at runtime; an empty Maybe
 * means not ready, not a failure.
 */
interface KeyMaterialDownloader {
    /** Empty while the key material is not ready yet. */
    fun <T> downloadKeyMaterial(keyRetrievalUrl: String, responseClass: Class<T>): Maybe<T>
}

/**
 * The server refused the API token.
 */
class AuthError : Exception("API token is not accepted")
