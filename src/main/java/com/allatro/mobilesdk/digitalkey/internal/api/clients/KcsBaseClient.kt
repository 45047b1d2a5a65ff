/*
 * Lists the guest calls to the key server: reservation lookup and several import paths, user and
 * app-install registration, key creation and activation, folio lookup, mobile check-in and
 * check-out, selfie matching and phone verification. Check-in and check-out return TaskDetails,
 * and getTaskStatus takes a task id and returns the same type, so their progress is read back
 * through it.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.AcuantVerificationResponse
import com.allatro.api.v1.CheckInAttachment
import com.allatro.api.v1.TaskDetails
import com.allatro.api.v1.TwilioVerificationChannel
import com.allatro.api.v1.TwilioVerificationLocale
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import java.io.File

/**
 * The key server's guest API.
 */
interface KcsBaseClient {

    fun getReservation(reservationId: String): Single<AllatroReservation>

    fun getReservations(): Single<List<AllatroReservationWithDetails>>

    fun importReservation(confirmationNumber: String, lastName: String): Single<AllatroMobileSdkWithRx.ReservationImportResult>

    fun importReservationByLoyaltyNumber(loyaltyNumber: String, lastName: String): Single<AllatroMobileSdkWithRx.LoyaltyReservationImportResult>

    fun getCurrentLoggedInUser(): Single<AllatroUser>

    /**
     * The install made here is what update, get, delete, key creation and active-key lookup later
     * take as input.
     */
    fun createAppInstall(userId: String, fcmToken: String, applicationId: String): Single<AllatroAppInstall>

    fun updateAppInstall(currentAppInstall: AllatroAppInstall, newFcmToken: String): Single<AllatroAppInstall>

    fun getAppInstall(appInstall: AllatroAppInstall): Single<AllatroAppInstall>

    /**
     * The returned creation info carries the reservation and key ids that activateKey takes.
     */
    fun createKey(reservationId: String, locationId: String, appInstall: AllatroAppInstall): Single<AllatroKeyCreationInfo>

    fun activateKey(reservationId: String, keyId: String): Completable

    /** Ids of the reservation's keys of this app install that are active or pending. */
    fun getActiveKeyIds(reservationId: String, appInstall: AllatroAppInstall): Single<List<String>>

    fun deleteAppInstall(appInstall: AllatroAppInstall): Completable

    /**
     * Maybe, so a reservation without a folio URL completes empty instead of failing.
     */
    fun getFolioUrl(reservationId: String): Maybe<String>

    /**
     * Both attachments are nullable, so check-in can start without an id document or a selfie.
     */
    fun startMobileCheckIn(reservationId: String, idDocument: CheckInAttachment?, selfieFile: CheckInAttachment?): Single<TaskDetails>

    /**
     * firstSixDigits may be null but lastFourDigits may not; card expiry is split into separate
     * month and year values.
     */
    fun startMobileCheckInWithPaymentToken(
        reservationId: String,
        paymentToken: String,
        paymentCardType: String,
        firstSixDigits: String?,
        lastFourDigits: String,
        expirationMonth: Int,
        expirationYear: Int,
        idDocument: CheckInAttachment?,
        selfieFile: CheckInAttachment?
    ): Single<TaskDetails>

    fun startMobileCheckOut(reservationId: String): Single<TaskDetails>

    fun getTaskStatus(taskId: String): Single<TaskDetails>

    /**
     * The selfie goes up as a local File here, not as a CheckInAttachment as in check-in.
     */
    fun matchSelfieWithDocument(reservationId: String, selfie: File): Single<AcuantVerificationResponse>

    fun verifyPhoneNumber(phone: String, channel: TwilioVerificationChannel, locale: TwilioVerificationLocale): Completable

    /**
     * Takes the verificationCode together with the phone, pairing it with a verifyPhoneNumber call
     * for the same number.
     */
    fun importReservationByPhoneNumber(phone: String, verificationCode: String, lastName: String): Single<AllatroMobileSdkWithRx.PhoneReservationImportResult>
}
