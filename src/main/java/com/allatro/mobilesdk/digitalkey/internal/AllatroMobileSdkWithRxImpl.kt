/*
 * Exposes the SDK's reactive API by forwarding each call to injected API clients, persisters,
 * managers and two helper objects, and most calls first check a shared destroyed flag. Digital
 * keys are built by the key creator registered for a reservation's lock type. The resulting Single
 * is cached per reservation id under a lock, so concurrent callers share one creation run.
 * Check-in, check-out and ID-matching work is handed to CheckInOutLogic and IdVerificationLogic,
 * which are built once from the same clients and persisters. Once the Completable from destroy()
 * is subscribed, the flag is set, local state, keys and the app install are cleared, and later
 * guarded calls fail with the same destroyed-state exception.
 */
package com.allatro.mobilesdk.digitalkey.internal

import android.content.Context

import com.allatro.android.logger.Logger
import com.allatro.android.logger.withReservationId
import com.allatro.android.logger.withTag
import com.allatro.api.v1.TwilioVerificationChannel
import com.allatro.api.v1.TwilioVerificationLocale
import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.logging.internal.withLockType
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.api.UserMessagesGroup
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioException
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseIncodeVerificationClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseLastNameMatchClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsCacaoClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.MyCheckClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AbsentAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock
import com.allatro.mobilesdk.digitalkey.internal.api.models.SdkInternalAppInstall
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationMatchPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.OperationType
import com.allatro.mobilesdk.digitalkey.internal.persistence.ReservationManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Locale

/**
 * The last-name-match and Incode clients are plain constructor parameters because only
 * idVerificationLogic uses them. keyCreatorFabrics is used once, at construction, to fill
 * keyCreators, and is not kept afterwards.
 */
internal class AllatroMobileSdkWithRxImpl(
    private val context: Context,
    private val kcsBaseClient: KcsBaseClient,
    kcsBaseLastNameMatchClient: KcsBaseLastNameMatchClient,
    kcsBaseIncodeVerificationClient: KcsBaseIncodeVerificationClient,
    private val dksClient: DksClient,
    private val kcsTicketClient: KcsTicketClient,
    private val kcsCacaoClient: KcsCacaoClient,
    private val myCheckClient: MyCheckClient,
    private val reservationsManager: ReservationManager,
    private val keyManager: KeyManager,
    private val keystore: Keystore,
    private val appInstallPersister: AppInstallPersister,
    private val mobileCheckInCheckOutStatePersister: MobileCheckInCheckOutStatePersister,
    private val idVerificationMatchPersister: IdVerificationMatchPersister,
    private val folioDownloader: FolioDownloader,
    private val environment: ApiEnvironment,
    keyCreatorFabrics: List<KeyCreatorFactory>,
    private val logger: Logger,
) : AllatroMobileSdkWithRx {
    /**
     * Monitor for the check-then-insert on reservationIdKeySingleMap in getDigitalKey. No other
     * state in this class is read or written under it.
     */
    private val lock = Any()
    /**
     * Set to true only when the Completable returned by destroy() is subscribed, not when
     * destroy() is called. The guards read it when each method is called, so an Rx chain obtained
     * before destroy can still run after it.
     */
    private var isDestroyed = false
    /**
     * Holds one shared creation Single per reservation id. No method in this class removes
     * entries, so repeated getDigitalKey calls for an id return the same Single object.
     */
    private val reservationIdKeySingleMap = mutableMapOf<String, Single<DigitalKeyWithRx>>()

    /**
     * A single instance is reused for every destroyed-state error, so every caller receives the
     * same exception object.
     */
    private val sdkDestroyedException = IllegalStateException("SDK has been destroyed. Please, recreate SDK from scratch.")

    /**
     * Maps each lock type to the key creator its factory builds, and each creator gets a logger
     * tagged with that lock type. Because associate keeps the last pair for a key, two factories
     * that report the same lock type leave only the later one's creator in the map.
     */
    private val keyCreators = keyCreatorFabrics.associate { factory ->
        val typedLogger = logger.withLockType(factory.getLockType())
        factory.getLockType() to factory.buildKeyCreator(context, keyManager, keystore, typedLogger, environment)
    }

    /**
     * Check-in and check-out flows, and their state observation, are delegated here, sharing the
     * base client with this class.
     */
    private val checkInOutLogic = CheckInOutLogic(
        context,
        mobileCheckInCheckOutStatePersister,
        kcsBaseClient
    )

    /**
     * ID matching, Incode verification and verification-state observation are delegated here, and
     * results are persisted through idVerificationMatchPersister.
     */
    private val idVerificationLogic = IdVerificationLogic(
        idVerificationMatchPersister,
        kcsBaseClient,
        kcsBaseLastNameMatchClient,
        kcsBaseIncodeVerificationClient
    )

    /**
     * The destroyed check runs before taking the lock. The containsKey and insert happen together
     * under the lock, so two threads asking for the same id cannot each build their own Single.
     * The start message is logged on every call, including calls that get a cached Single.
     */
    override fun getDigitalKey(reservationId: String): Single<DigitalKeyWithRx> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        logger.withReservationId(reservationId)
            .info("Start digital key creation")

        return synchronized(lock) {
            if (reservationIdKeySingleMap.containsKey(reservationId).not()) {
                val single = createDigitalKeySingle(reservationId)
                reservationIdKeySingleMap[reservationId] = single
            }

            reservationIdKeySingleMap.getValue(reservationId)
        }
    }

    /**
     * Builds the creation chain without subscribing to it; the flatMap body runs only once the
     * reservation is emitted. share() lets subscribers that overlap a run receive its single
     * result. Once a run has finished, the refCount resets, so a later subscriber to the same
     * cached Single starts a new creation run.
     */
    private fun createDigitalKeySingle(reservationId: String): Single<DigitalKeyWithRx> {
        return reservationsManager.getReservation(reservationId)
            .flatMap { reservation ->
                val appInstall = appInstallPersister.getAppInstall() as AllatroAppInstall
                val lockType = reservation.lockType

                val tagLogger = logger
                    .withReservationId(reservationId)
                    .withLockType(lockType)
                    .withTag("DigitalKeyCreation")

                tagLogger.info("Start digital key creation for reservation '$reservationId' (key type '$lockType')")

                // This failure is thrown before the creator chain below exists, so its doOnError
                // does not see it. The error is logged and the upload forced here instead, and
                // flatMap turns the throw into the Single's error.
                val keyCreator = keyCreators[lockType] ?: run {
                    val error = NotSupportedKeyType(lockType)
                    tagLogger.error("Error during digital key creation", error)
                    tagLogger.forceLogUpload()
                    throw error
                }

                // A new KeyCreatorApiClientImpl is built for each creation run from the base and
                // DKS clients.
                keyCreator
                    .createKey(
                        reservation = reservation,
                        clientKeyCreator = KeyCreatorApiClientImpl(kcsBaseClient, dksClient),
                        appInstall = appInstall,
                        keyManager = keyManager,
                        logger = tagLogger
                    )
                    .map { DigitalKeyLoggingWrapper(it, lockType, reservationId, tagLogger) as DigitalKeyWithRx }
                    .doOnSuccess {
                        // A forced log upload follows both success and failure, so each completed
                        // creation run triggers one upload.
                        tagLogger.info("Digital key is successfully created")
                        tagLogger.forceLogUpload()
                    }
                    .doOnError {
                        tagLogger.error("Error during digital key creation", it)
                        tagLogger.forceLogUpload()
                    }
            }
            // Shared so that all subscribers reuse a single key creation run
            .toObservable()
            .share()
            .singleOrError()
    }

    /**
     * Removing a key is delegated to keyManager. The cached creation Single in
     * reservationIdKeySingleMap is left untouched.
     */
    override fun removeDigitalKey(reservationId: String): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        return keyManager.removeKey(reservationId)
    }

    override fun hasDigitalKey(reservationId: String): Observable<Boolean> {
        if (isDestroyed) {
            return Observable.error(sdkDestroyedException)
        }

        return keyManager.hasKey(reservationId)
    }

    override fun getLocksForReservation(reservationId: String): Single<List<AllatroLock>> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return keyManager.getLocks(reservationId)
    }

    override fun synchronizeKeyStatus(reservationId: String): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        return keyManager.updateKeyStatus(reservationId)
    }

    /**
     * Emits only the install id string, read from the persisted install when the Single is
     * subscribed.
     */
    override fun getAppInstall(): Single<String> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        // fromCallable defers reading the persisted install until subscription. A missing or
        // non-Allatro install fails the Single instead of throwing to the caller.
        return Single.fromCallable {
            appInstallPersister.getAppInstall() as AllatroAppInstall
        }.map { appInstall ->
            appInstall.appInstallId
        }
    }

    /**
     * Reads the persisted install when subscribed, sends it with the new token to the server, logs
     * the returned install, and then persists it. The local install is replaced only after the
     * server call succeeds. If the returned value is not an SdkInternalAppInstall, the cast fails
     * after logging and nothing is stored.
     */
    override fun updateFcmToken(fcmToken: String): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        return Single.fromCallable {
            appInstallPersister.getAppInstall() as AllatroAppInstall
        }.flatMap { appInstall ->
            kcsBaseClient.updateAppInstall(appInstall, fcmToken)
        }.doOnSuccess { newAppInstall ->
            logger.info("AppInstall updated: '$newAppInstall'")
        }.doOnSuccess { newAppInstall ->
            appInstallPersister.setAppInstall(appInstall = newAppInstall as SdkInternalAppInstall)
        }.ignoreElement()
    }

    override fun getUserInfo(): Single<AllatroUser> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return kcsBaseClient.getCurrentLoggedInUser()
    }

    override fun getActiveReservationsList(): Single<List<AllatroReservationWithDetails>> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return kcsBaseClient.getReservations()
    }

    /**
     * Fetches the full reservation list, keeps only CHECKED_IN entries and picks the one with the
     * greatest checkInTime. For example, checked-in times 100 and 200 give the 200 one, while a
     * reservation in another state is ignored even if its time is 300. No checked-in reservation
     * gives an empty Maybe, and maxByOrNull returns the first of several equal maxima.
     */
    override fun getMostRecentCheckedInReservation(): Maybe<AllatroReservationWithDetails> {
        if (isDestroyed) {
            return Maybe.error(sdkDestroyedException)
        }

        return kcsBaseClient.getReservations()
            .flatMapMaybe { reservations ->
                val checkedInReservations = reservations.filter { reservation ->
                    reservation.state == AllatroReservationState.CHECKED_IN
                }

                val mostRecentCheckedInReservation = checkedInReservations.maxByOrNull { reservation ->
                    reservation.checkInTime
                }

                if (mostRecentCheckedInReservation != null) {
                    Maybe.just(mostRecentCheckedInReservation)
                } else {
                    Maybe.empty()
                }
            }
    }

    /**
     * Fetches the whole list on each call and returns the first reservation whose id matches, or
     * completes empty when none match.
     */
    override fun getReservationById(reservationId: String): Maybe<AllatroReservationWithDetails> {
        if (isDestroyed) {
            return Maybe.error(sdkDestroyedException)
        }

        return kcsBaseClient.getReservations()
            .flatMapMaybe { reservations ->
                val reservationById = reservations.find { reservation ->
                    reservation.id == reservationId
                }

                if (reservationById != null) {
                    Maybe.just(reservationById)
                } else {
                    Maybe.empty()
                }
            }
    }

    override fun tryToImportReservation(
        confirmationNumber: String,
        lastName: String
    ): Single<AllatroMobileSdkWithRx.ReservationImportResult> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return kcsBaseClient.importReservation(
            confirmationNumber = confirmationNumber,
            lastName = lastName
        )
    }

    override fun tryToImportReservationByLoyaltyNumber(
        loyaltyNumber: String,
        lastName: String
    ): Single<AllatroMobileSdkWithRx.LoyaltyReservationImportResult> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return kcsBaseClient.importReservationByLoyaltyNumber(
            loyaltyNumber = loyaltyNumber,
            lastName = lastName
        )
    }

    /**
     * The CALL channel maps to the CALL verification channel, and every other channel value falls
     * back to SMS.
     */
    override fun verifyPhoneNumber(
        phone: String,
        channel: AllatroMobileSdkWithRx.PhoneValidationChannel,
        locale: Locale
    ): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        val channelMapped = when (channel) {
            AllatroMobileSdkWithRx.PhoneValidationChannel.CALL -> TwilioVerificationChannel.CALL
            else -> TwilioVerificationChannel.SMS
        }

        // Matches the locale language against the enum constant names, ignoring case, and also
        // tries the language with hyphens removed. A language that matches no constant, such as
        // "xx", falls back to EN.
        val localeLanguage = locale.language
        val localeMapped = TwilioVerificationLocale.values().firstOrNull { verificationLocale ->
            verificationLocale.name.equals(localeLanguage, ignoreCase = true) ||
                    verificationLocale.name.equals(localeLanguage.replace("-", ""), ignoreCase = true)
        } ?: TwilioVerificationLocale.EN

        return kcsBaseClient.verifyPhoneNumber(phone, channelMapped, localeMapped)
    }

    override fun tryToImportReservationByPhoneNumber(
        phone: String,
        verificationCode: String,
        lastName: String
    ): Single<AllatroMobileSdkWithRx.PhoneReservationImportResult> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return kcsBaseClient.importReservationByPhoneNumber(
            phone = phone,
            verificationCode = verificationCode,
            lastName = lastName
        )
    }

    /**
     * The folio is downloaded only when a URL is emitted, and a missing URL completes empty. A
     * FolioException is logged and turned into an empty completion, while any other error reaches
     * the subscriber. For example, error code 404 with a blank message logs "Error code 404 during
     * folio request " with no error part.
     */
    override fun getFolio(reservationId: String): Maybe<Folio> {
        if (isDestroyed) {
            return Maybe.error(sdkDestroyedException)
        }

        return kcsBaseClient.getFolioUrl(reservationId)
            .flatMapSingleElement { url ->
                folioDownloader.downloadFolio(url)
            }
            .onErrorComplete { error ->
                val folioException = (error as? FolioException) ?: return@onErrorComplete false

                logger.error(
                    "Error code ${folioException.errorCode} during folio request " +
                            if (folioException.message.isNullOrBlank()) {
                                ""
                            } else {
                                ", error: ${folioException.message}"
                            }
                )
                return@onErrorComplete true
            }
    }

    /**
     * Reads the persisted install when subscribed and sends it with the reservation id and address
     * in the email-folio ticket request.
     */
    override fun emailFolio(reservationId: String, email: String): Single<TicketDetailsResponse> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return Single.fromCallable {
            appInstallPersister.getAppInstall() as AllatroAppInstall
        }.flatMap {
            kcsTicketClient.postEmailFolioRequest(
                appInstall = it,
                reservationId = reservationId,
                email = email
            )
        }
    }

    /**
     * Message listing and the read and dismissed flags below are all passed straight to the Cacao
     * client.
     */
    override fun getMessagesForReservation(reservationId: String): Single<List<UserMessagesGroup>> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return kcsCacaoClient.getMessagesForReservation(reservationId)
    }

    override fun markMessageRead(reservationId: String, messageId: String, isRead: Boolean): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        return kcsCacaoClient.markMessageRead(reservationId, messageId, isRead)
    }

    override fun markMessageDismissed(reservationId: String, messageId: String, isDismissed: Boolean): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        return kcsCacaoClient.markMessageDismissed(reservationId, messageId, isDismissed)
    }

    /**
     * The flag is set when this Completable is subscribed, so calling destroy() without
     * subscribing changes nothing. mergeArrayDelayError runs all six cleanups and reports errors
     * only after all of them finish. Those errors are then logged and converted to completion, so
     * the returned Completable always completes.
     */
    override fun destroy(): Completable {
        return Completable.mergeArrayDelayError(
            reservationsManager.removeAllReservations(),
            mobileCheckInCheckOutStatePersister.clear(),
            idVerificationMatchPersister.clear(),
            deleteAppInstall(),
            destroyKeyCreators(),
            keyManager.removeAllKeys()
                .onErrorComplete()
                .doOnComplete {
                    // Key-removal errors were already turned into completion above, so the
                    // keystore is cleared even when removing keys failed.
                    keystore.clear()
                }
        ).doOnSubscribe {
            isDestroyed = true
        }.doOnError {
            logger.error("Error during SDK destroy", it)
        }.onErrorComplete()
            .doOnComplete {
                logger.info("SDK destroy completed")
            }
    }

    /**
     * Reads the persisted install when subscribed and sends it with the notes and check-in time in
     * the expedited check-in ticket request.
     */
    override fun requestExpeditedCheckIn(
        reservationId: String,
        notes: String,
        timeOfCheckIn: Long
    ): Single<TicketDetailsResponse> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return Single.fromCallable {
            appInstallPersister.getAppInstall() as AllatroAppInstall
        }.flatMap {
            kcsTicketClient.postExpeditedCheckInRequest(
                appInstall = it,
                reservationId = reservationId,
                notes = notes,
                timeOfCheckIn = timeOfCheckIn
            )
        }
    }

    /**
     * The logger is tagged with the reservation and a fixed tag, and the match work runs on
     * Schedulers.io().
     */
    override fun matchIdLastName(reservationId: String, documentId: String): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        val tagLogger = logger
            .withReservationId(reservationId)
            .withTag("AcuantLastNameVerification")

        return idVerificationLogic.internalMatchLastName(
            reservationId = reservationId,
            documentId = documentId,
            logger = tagLogger,
            scheduler = Schedulers.io()
        )
    }

    /**
     * Delegates to the Incode verification flow on Schedulers.io(). Unlike its neighbours, this
     * method has no destroyed check.
     */
    override fun verifyIncode(
        reservationId: String,
        interviewId: String
    ): Single<Boolean> {
        return idVerificationLogic.internalVerifyIncode(
            reservationId = reservationId,
            interviewId = interviewId,
            scheduler = Schedulers.io()
        )
    }

    /**
     * Works the same way as matchIdLastName, but passes the selfie file and uses its own log tag.
     */
    override fun matchIdSelfie(reservationId: String, selfie: File): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        val tagLogger = logger
            .withReservationId(reservationId)
            .withTag("AcuantSelfieVerification")

        return idVerificationLogic.internalMatchSelfie(
            reservationId = reservationId,
            selfie = selfie,
            logger = tagLogger,
            scheduler = Schedulers.io()
        )
    }

    /**
     * Calls the private overload with the scheduler fixed to Schedulers.io().
     */
    override fun observeMatchIdStatus(reservationId: String, matchType: MatchType): Observable<TaskState> {
        return observeMatchIdStatus(
            reservationId = reservationId,
            matchType = matchType,
            scheduler = Schedulers.io()
        )
    }

    /**
     * A CreditCard payment type is passed to the check-in overload that takes card information.
     * Any other payment type uses the overload without it, and only the attachments are sent.
     */
    override fun startMobileCheckIn(
        reservationId: String,
        attachments: AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap,
        paymentTypeInformation: AllatroMobileSdkWithRx.PaymentTypeInformation
    ): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        val tagLogger = logger
            .withReservationId(reservationId)
            .withTag("CheckIn")

        return if (paymentTypeInformation is AllatroMobileSdkWithRx.PaymentTypeInformation.CreditCard) {

            checkInOutLogic.internalStartMobileCheckIn(
                reservationId = reservationId,
                creditCardInformation = paymentTypeInformation,
                attachments = attachments,
                logger = tagLogger,
                scheduler = Schedulers.io()
            )
        } else {
            checkInOutLogic.internalStartMobileCheckIn(
                reservationId = reservationId,
                attachments = attachments,
                logger = tagLogger,
                scheduler = Schedulers.io()
            )
        }
    }

    /**
     * Maps the client's publishableKey field to publicKey in the SDK's token type.
     */
    override fun getPaymentRefreshToken(affiliateId: String): Single<AllatroMobileSdkWithRx.PaymentRefreshToken> {
        if (isDestroyed) {
            return Single.error(sdkDestroyedException)
        }

        return myCheckClient.getRefreshToken(affiliateId)
            .map { refreshToken ->
                AllatroMobileSdkWithRx.PaymentRefreshToken(
                    refreshToken = refreshToken.refreshToken,
                    publicKey = refreshToken.publishableKey
                )
            }
    }

    /**
     * Calls the internal overload with the scheduler fixed to Schedulers.io(). The same pattern is
     * used for check-out below.
     */
    override fun observeMobileCheckInState(reservationId: String): Observable<TaskState> {
        return observeMobileCheckInState(
            reservationId = reservationId,
            scheduler = Schedulers.io()
        )
    }

    /**
     * The logger is tagged "CheckOut", and the check-out work runs on Schedulers.io().
     */
    override fun startMobileCheckOut(reservationId: String): Completable {
        if (isDestroyed) {
            return Completable.error(sdkDestroyedException)
        }

        val tagLogger = logger
            .withReservationId(reservationId)
            .withTag("CheckOut")

        return checkInOutLogic.internalStartMobileCheckOut(
            reservationId = reservationId,
            logger = tagLogger,
            scheduler = Schedulers.io()
        )
    }

    override fun observeMobileCheckOutState(reservationId: String): Observable<TaskState> {
        return observeMobileCheckOutState(
            reservationId = reservationId,
            scheduler = Schedulers.io()
        )
    }

    /**
     * Merges the destroy Completables of all key creators. With no creators it completes at once,
     * and the first error ends the merge, which destroy's outer merge then reports.
     */
    private fun destroyKeyCreators(): Completable {
        return Completable.merge(keyCreators.values.map { it.destroy() })
    }

    /**
     * A failure anywhere in this chain, whether the cast, the persister or the server delete, is
     * logged and treated as completion, so it never fails destroy.
     */
    private fun deleteAppInstall(): Completable {
        return Single.fromCallable {
            // The local app install is replaced with AbsentAppInstall before the server delete is
            // attempted. Local state is therefore gone even if the server call fails. A missing or
            // non-Allatro install makes the cast fail, and that error is logged and swallowed like a
            // server error.
            val value = appInstallPersister.getAppInstall() as AllatroAppInstall
            appInstallPersister.setAppInstall(AbsentAppInstall)
            value
        }.flatMapCompletable { appInstall ->
            kcsBaseClient.deleteAppInstall(appInstall)
        }.onErrorComplete {
            logger.error("Error during delete appInstall", it)
            true
        }
    }

    /**
     * Observes the persisted CHECK_IN operation state for the reservation, using a logger tagged
     * "CheckIn" and the given scheduler.
     */
    internal fun observeMobileCheckInState(reservationId: String, scheduler: Scheduler): Observable<TaskState> {
        if (isDestroyed) {
            return Observable.error(sdkDestroyedException)
        }

        val tagLogger = logger
            .withReservationId(reservationId)
            .withTag("CheckIn")

        return checkInOutLogic.listenForCheckInCheckOutOperationState(reservationId, OperationType.CHECK_IN, tagLogger,  scheduler)
    }

    /**
     * Observes the CHECK_OUT operation state the same way, with the "CheckOut" tag.
     */
    internal fun observeMobileCheckOutState(reservationId: String, scheduler: Scheduler): Observable<TaskState> {
        if (isDestroyed) {
            return Observable.error(sdkDestroyedException)
        }

        val tagLogger = logger
            .withReservationId(reservationId)
            .withTag("CheckOut")

        return checkInOutLogic.listenForCheckInCheckOutOperationState(reservationId, OperationType.CHECK_OUT, tagLogger,  scheduler)
    }

    /**
     * The log tag includes the match type's enum name, so each match type's observation logs under
     * a separate tag.
     */
    private fun observeMatchIdStatus(reservationId: String, matchType: MatchType, scheduler: Scheduler): Observable<TaskState> {
        if (isDestroyed) {
            return Observable.error(sdkDestroyedException)
        }

        val tagLogger = logger
            .withReservationId(reservationId)
            .withTag("ObserveAcuantTaskVerification: ${matchType.name}")

        return idVerificationLogic.listenForVerificationState(reservationId, matchType, tagLogger, scheduler)
    }
}
