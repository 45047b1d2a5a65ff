package com.allatro.mobilesdk.digitalkey.rx

import android.content.Context
import android.net.Uri
import com.allatro.android.logger.Logger
import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.api.UserMessagesGroup
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock
import com.allatro.mobilesdk.digitalkey.internal.di.DaggerAllatroSdkBuilderComponent
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkBuilderModule
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.util.Locale

/**
 * An instance of this class provides access to Allatro API and manages the state of the library.
 */
interface AllatroMobileSdkWithRx {

    /**
     * Gets information about the user.
     * @return a [AllatroUser] wrapped into a [Single]
     */
    fun getUserInfo(): Single<AllatroUser>

    /**
     * Gets the most recent active reservation if it has already been checked in.
     *
     * @return A [Maybe]<[AllatroReservationWithDetails]> object to represent the most recent checked
     * in (mobile or alternative way) configured reservation. If there's no configured reservation,
     * [Maybe] will not return anything
     */
    fun getMostRecentCheckedInReservation(): Maybe<AllatroReservationWithDetails>

    /**
     * Gets a list of locks of the property where the reservation is.
     */
    fun getLocksForReservation(reservationId: String): Single<List<AllatroLock>>

    /**
     * Gets a reservations that are has in the AllaTro backend.
     * @return a [List] of [AllatroReservationWithDetails] objects wrapped into a Single
     */
    fun getActiveReservationsList(): Single<List<AllatroReservationWithDetails>>

    /**
     * Gets a reservation with details by its id.
     *
     * @param reservationId reservation id to get details for
     * @return a [Maybe] that emits [AllatroReservationWithDetails] if the reservation is found, otherwise
     * it emits nothing
     */
    fun getReservationById(
        reservationId: String
    ): Maybe<AllatroReservationWithDetails>

    /**
     * Verify interview for given reservation using Incode API
     *
     * @param reservationId reservation id to verify interview for
     * @return a [Single] that emits the result of the verification
     */
    fun verifyIncode(reservationId: String,interviewId:String): Single<Boolean>
    /**
     * Requests a verification code for phone over the given channel; locale is passed with the
     * request. The code is later given to tryToImportReservationByPhoneNumber as verificationCode.
     */
    fun verifyPhoneNumber(phone: String, channel: PhoneValidationChannel, locale: Locale): Completable
    /**
     * The result of the attempt to import a reservation
     */
    sealed class ReservationImportResult {
        /**
         * Reservation has been successfully imported.
         *
         * @param reservationWithDetails the reservation details
         */
        data class Success(val reservationWithDetails: AllatroReservationWithDetails): ReservationImportResult()

        /**
         * Provided lastName did not match the last name associated with that reservation.
         */
        object LastNameNotMatch: ReservationImportResult()

        /**
         * Reservation with the provided confirmation number and last name could not be found.
         */
        object NotFound: ReservationImportResult()
    }

    /**
     * Outcome of tryToImportReservationByLoyaltyNumber. Success carries a list, so one loyalty
     * number can import several reservations.
     */
    sealed class LoyaltyReservationImportResult {
        /**
         * The imported reservations with details.
         */
        data class Success(val reservationsWithDetails: List<AllatroReservationWithDetails>): LoyaltyReservationImportResult()
        /**
         * Illegal argument was passed to the method.
         */
        object IllegalArguments: LoyaltyReservationImportResult()

        /**
         * Loyalty number with the last name can't not be found in the system
         */
        object NotFound: LoyaltyReservationImportResult()
    }
    /**
     * Outcome of tryToImportReservationByPhoneNumber. Unlike the loyalty result there is no
     * NotFound case, so subscribers only have to handle Success and IllegalArguments.
     */
    sealed class PhoneReservationImportResult {
        /**
         * Reservations have been successfully imported
         *
         * @param reservationsWithDetails the reservations details
         */
        data class Success(val reservationsWithDetails: List<AllatroReservationWithDetails>): PhoneReservationImportResult()

        /**
         * Illegal argument was passed to the method.
         */
        object IllegalArguments: PhoneReservationImportResult()

    }

    /**
     * Import a reservation by confirmation number and last name.
     *
     * RX version.
     *
     * @param confirmationNumber the reservation confirmation number
     * @param lastName the last name of the guest associated with the reservation
     */
    fun tryToImportReservation(
        confirmationNumber: String,
        lastName: String
    ): Single<ReservationImportResult>

    /**
     * Import reservations by loyalty number with last name.
     */
    fun tryToImportReservationByLoyaltyNumber(
        loyaltyNumber: String,
        lastName: String,
    ): Single<LoyaltyReservationImportResult>

    /**
     * Import a reservation by phone number with verification code.
     */
    fun tryToImportReservationByPhoneNumber(
        phone: String,
        verificationCode: String,
        lastName: String,
    ): Single<PhoneReservationImportResult>

    /**
     * Removes a reservation with provided [reservationId] from the app. It stops syncing data from the API for this reservation.
     */
    fun removeDigitalKey(reservationId: String): Completable

    /**
     * Returns the app installation identifier.
     */
    fun getAppInstall(): Single<String>

    /**
     * Returns true if the key has been created on this device.
     */
    fun hasDigitalKey(reservationId: String): Observable<Boolean>

    /**
     * Retrieve folio information for a reservation with a provided identifier.
     */
    fun getFolio(reservationId: String): Maybe<Folio>

    /**
     * Send an email with a reservation folio information.
     */
    fun emailFolio(reservationId: String, email: String): Single<TicketDetailsResponse>

    /**
     * Makes a check in request for the reservation.
     */
    fun startMobileCheckIn(
        reservationId: String,
        attachments: CheckInRequestAttachmentsMap = CheckInRequestAttachmentsMap.EMPTY,
        paymentTypeInformation: PaymentTypeInformation = PaymentTypeInformation.None
    ): Completable

    /**
     * Retrieves a payment refresh token for the specified affiliate.
     *
     * @param affiliateId The unique identifier of the affiliate.
     * @return A [Single] that emits a [PaymentRefreshToken].
     */
    fun getPaymentRefreshToken(affiliateId: String): Single<PaymentRefreshToken>
    /**
     * Emits mobile check-in state changes for the reservation. Possible values are:
     * * [TaskState.inProgress] - the user is waiting for the check-in to complete
     * * [TaskState.success] - the user has checked in
     * * [TaskState.error] - an error happened during at some point of the check-in process.
     * * [TaskState.notInitialized] - the entity was not initialized when trying to
     * observe it
     */
    fun observeMobileCheckInState(reservationId: String): Observable<TaskState>

    /**
     * Emits check id match state changes for the reservation. Possible values are:
     * * [TaskState.inProgress] - the user is waiting for the check-in to complete
     * * [TaskState.success] - the user has checked in
     * * [TaskState.error] - an error happened during at some point of the verification process.
     * * [TaskState.notInitialized] - the entity was not initialized when trying to
     * observe it
     */
    fun observeMatchIdStatus(reservationId: String, matchType: MatchType): Observable<TaskState>

    /**
     * Sends a check in request with additional ID and selfie attachments.
     *
     * @param reservationId the reservation identifier
     * @param selfie the selfie photo
     * @return A [Completable] that represents the check-in action.
     */
    fun matchIdSelfie(
        reservationId: String,
        selfie: File,
    ): Completable

    /**
     * Sends an ID document match request for the reservation.
     *
     * @param reservationId the reservation identifier
     * @param documentId the document identifier
     * @return A [Completable] that represents the match action.
     */
    fun matchIdLastName(
        reservationId: String,
        documentId: String,
    ): Completable

    /**
     * Makes a check out request for the reservation.
     */
    fun startMobileCheckOut(reservationId: String): Completable

    /**
     * Files an expedited check-in request with free-text notes and returns the resulting ticket.
     * timeOfCheckIn is a raw Long; its unit is set by the implementation.
     */
    fun requestExpeditedCheckIn(reservationId: String, notes: String, timeOfCheckIn: Long): Single<TicketDetailsResponse>

    /**
     * Emits mobile check-out state changes for the reservation. Possible values are:
     * * [TaskState.inProgress] - the user is waiting for the check-out to complete
     * * [TaskState.success] - the user has checked out
     * * [TaskState.error] - an error happened during at some point of the check-out process.
     * * [TaskState.notInitialized] - the entity was not initialized when trying to
     * observe it
     */
    fun observeMobileCheckOutState(reservationId: String): Observable<TaskState>

    /**
     * Get a digital key with a corresponding [reservationId]. If the key doesn't exist,
     * or cannot be created then there will be an error in Single
     *
     * @param reservationId Reservation Id, for which the key has to be fetched
     * @return Digital Key
     */
    fun getDigitalKey(reservationId: String): Single<DigitalKeyWithRx>

    /**
     * Get messages for reservation
     *
     * @param reservationId Reservation Id, for which the messages have to be fetched
     * @return List of UserMessages
     */
    fun getMessagesForReservation(reservationId: String): Single<List<UserMessagesGroup>>

    /**
     * Update the read status of the message. The data will be updated on the backend and locally if
     * the update is success. Local status will be updated through observing messages.
     */
    fun markMessageRead(reservationId: String, messageId: String, isRead: Boolean): Completable

    /**
     * Update the dismissed status of the message. The data will be updated on the backend and locally if
     * the update is success. Local status will be updated through observing messages.
     */
    fun markMessageDismissed(reservationId: String, messageId: String, isDismissed: Boolean): Completable

    /**
     * Updates Fcm Token
     */
    fun updateFcmToken(fcmToken: String): Completable

    /**
     * This method should be called when user logs out of Allatro
     */
    fun destroy(): Completable

    /**
     * Re-syncs the key status of the given reservation and only signals completion or an error.
     */
    fun synchronizeKeyStatus(reservationId: String): Completable

    /**
     * Attachments for startMobileCheckIn. A null entry means that attachment is not sent; EMPTY
     * has both entries null.
     */
    data class CheckInRequestAttachmentsMap(
        val idDocument: CheckInRequestAttachment?,
        val selfie: CheckInRequestAttachment?,
    ) {
        companion object {

            /**
             * Exposes EMPTY as a static field, so Java callers can read it without going through
             * Companion. It is also the default attachments value of startMobileCheckIn.
             */
            @JvmField
            val EMPTY = CheckInRequestAttachmentsMap(null, null)
        }
    }

    /**
     * One attachment. content is a Uri, so the file data is read through the Uri rather than held
     * in memory here.
     */
    data class CheckInRequestAttachment(
        val name: String,
        val content: Uri,
        val type: String,
    )

    /**
     * Payment details for startMobileCheckIn. None is the default and carries no payment data.
     */
    sealed class PaymentTypeInformation {
        object None : PaymentTypeInformation()

        /**
         * Card fields. firstSixDigits is the only nullable field, so callers may leave it out
         * while lastFourDigits is always required. The expiration values are plain Ints and are
         * not checked here.
         */
        data class CreditCard(
            val creditCardToken: String,
            val creditCardType: String,
            val firstSixDigits: String?,
            val lastFourDigits: String,
            val expirationMonth: Int,
            val expirationYear: Int,
        ) : PaymentTypeInformation()
    }

    /**
     * Delivery channel for the code that verifyPhoneNumber requests.
     */
    enum class PhoneValidationChannel {
        SMS,
        CALL,
    }

    /**
     * Result of getPaymentRefreshToken: a refresh token and a public key, both non-null.
     */
    data class PaymentRefreshToken(val refreshToken: String, val publicKey: String)

    companion object {

        /**
         * Use this method to build an instance of this class.
         *
         * @param context An [Context] object
         * @param apiEnvironment A [ApiEnvironment] object
         * @param keyCreatorFabrics A [List] of [KeyCreatorFactory]. Creators of key providers.
         * Key providers will be used to create active keys on the device
         *
         * @return A lazy instance of [AllatroMobileSdkWithRx]
         */
        @JvmStatic
        fun build(
            context: Context,
            apiEnvironment: ApiEnvironment,
            credentialsProvider: AllatroSdkCredentialsProvider,
            applicationId: String,
            keyCreatorFabrics: List<KeyCreatorFactory>,
            logger: Logger,
        ): Single<AllatroMobileSdkWithRx> {
            // Plain public entry point: debug mode off, no FCM token (empty string) and log upload
            // on. Callers that need any other value must use a longer overload.
            return build(
                context = context,
                apiEnvironment = apiEnvironment,
                credentialsProvider = credentialsProvider,
                applicationId = applicationId,
                keyCreatorFabrics = keyCreatorFabrics,
                debugModeIsEnabled = false,
                logger = logger,
                fcmToken = "",
                uploadLogsToIntelity = true
            )
        }

        /**
         * DO NOT use this method!!!
         */
        @JvmStatic
        fun build(
            context: Context,
            apiEnvironment: ApiEnvironment,
            credentialsProvider: AllatroSdkCredentialsProvider,
            applicationId: String,
            keyCreatorFabrics: List<KeyCreatorFactory>,
            debugModeIsEnabled: Boolean,
            logger: Logger,
        ): Single<AllatroMobileSdkWithRx> {
            // Same defaults as the shortest overload apart from debugModeIsEnabled. fcmToken is
            // still empty and uploadLogsToIntelity is still true.
            return build(
                context = context,
                apiEnvironment = apiEnvironment,
                credentialsProvider = credentialsProvider,
                applicationId = applicationId,
                keyCreatorFabrics = keyCreatorFabrics,
                debugModeIsEnabled = debugModeIsEnabled,
                logger = logger,
                fcmToken = "",
                uploadLogsToIntelity = true
            )
        }

        /**
         * Same as build, but with FCM token to register. Can be used when you know
         * a user has already registered FCM token. Otherwise use one of  [.build] methods.
         *
         * @param context A [Context] object
         * @param apiEnvironment A [ApiEnvironment] object
         * @param keyCreatorFabrics A [List] of [KeyCreatorFactory]. Creators of key providers.
         * Key providers will be used to create active keys on the device
         * @param fcmToken the Firebase Cloud Messaging token supplied by the client app
         *
         * @return A lazy instance of [AllatroMobileSdkWithRx]
         */
        @JvmStatic
        fun build(
            context: Context,
            apiEnvironment: ApiEnvironment,
            credentialsProvider: AllatroSdkCredentialsProvider,
            applicationId: String,
            keyCreatorFabrics: List<KeyCreatorFactory>,
            debugModeIsEnabled: Boolean,
            logger: Logger,
            fcmToken: String,
        ): Single<AllatroMobileSdkWithRx> {
            // Passes the caller's fcmToken on and keeps log upload on. Only the longest overload
            // can turn uploadLogsToIntelity off.
            return build(
                context = context,
                apiEnvironment = apiEnvironment,
                credentialsProvider = credentialsProvider,
                applicationId = applicationId,
                keyCreatorFabrics = keyCreatorFabrics,
                debugModeIsEnabled = debugModeIsEnabled,
                logger = logger,
                fcmToken = fcmToken,
                uploadLogsToIntelity = true
            )
        }

        /**
         * Same as build, but with FCM token to register. Can be used when you know
         * a user has already registered FCM token. Otherwise use one of  [.build] methods.
         *
         * @param context A [Context] object
         * @param apiEnvironment A [ApiEnvironment] object
         * @param keyCreatorFabrics A [List] of [KeyCreatorFactory]. Creators of key providers.
         * Key providers will be used to create active keys on the device
         * @param fcmToken the Firebase Cloud Messaging token supplied by the client app
         * @param uploadLogsToIntelity will upload logs to Allatro's reporting system if true
         *
         * @return A lazy instance of [AllatroMobileSdkWithRx]
         */
        @JvmStatic
        fun build(
            context: Context,
            apiEnvironment: ApiEnvironment,
            credentialsProvider: AllatroSdkCredentialsProvider,
            applicationId: String,
            keyCreatorFabrics: List<KeyCreatorFactory>,
            debugModeIsEnabled: Boolean,
            logger: Logger,
            fcmToken: String,
            uploadLogsToIntelity: Boolean
        ): Single<AllatroMobileSdkWithRx> {
            // Every overload ends here. Dagger builds a fresh component per call, so two build
            // calls give two separate SDK object graphs. applicationId goes both to the module and
            // to buildSdk, so both take the same value.
            return DaggerAllatroSdkBuilderComponent.builder()
                .allatroSdkBuilderModule(
                    AllatroSdkBuilderModule(
                        context,
                        credentialsProvider,
                        apiEnvironment,
                        applicationId,
                        debugModeIsEnabled,
                        uploadLogsToIntelity,
                        logger
                    ),
                )
                .build()
                .sdkBuilder()
                .buildSdk(fcmToken, applicationId, keyCreatorFabrics)
        }

        /**
         * Contract that the Dagger component exposes through sdkBuilder(). The returned Single is
         * what build hands back, so the SDK instance comes only from subscribing to it, not from
         * calling build.
         */
        interface SdkBuilder {
            fun buildSdk(
                fcmToken: String,
                applicationId: String,
                keyCreatorFabrics: List<KeyCreatorFactory>,
            ): Single<AllatroMobileSdkWithRx>
        }
    }
}
