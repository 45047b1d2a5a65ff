/*
 * Adapts the blocking calls of a Kcsbase REST client into RxJava Single, Maybe and Completable
 * results for the SDK, and maps the server's API models into the SDK's own reservation, user,
 * app-install and key models. Every server call runs inside prepareApiRequest, which builds the
 * Single with safeSingleFromRunnable and then applies handleOutdatedToken with the logger and
 * credentials provider. Reservation reads ask the server to include related locations, location
 * types and affiliates, and then join them to each reservation by id. Key calls take an
 * AllatroAppInstall, so a device must be registered through createAppInstall before createKey or
 * getActiveKeyIds can be called. Check-in and check-out return TaskDetails, which callers poll
 * through getTaskStatus.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.android.logger.Logger
import com.allatro.api.v1.AcuantVerificationResponse
import com.allatro.api.v1.AffiliateData
import com.allatro.api.v1.AppInstall
import com.allatro.api.v1.AppInstallPlatform
import com.allatro.api.v1.AppInstallRequestData
import com.allatro.api.v1.AppInstallUpdate
import com.allatro.api.v1.AppInstallUpdateData
import com.allatro.api.v1.AppInstallUpdateRequest
import com.allatro.api.v1.AsyncCheckOutRequest
import com.allatro.api.v1.CheckInAttachment
import com.allatro.api.v1.CreateAppInstallRequest
import com.allatro.api.v1.CreateKeyData
import com.allatro.api.v1.CreateNewKeyRequest
import com.allatro.api.v1.Entity
import com.allatro.api.v1.IdVerificationConfiguration
import com.allatro.api.v1.IdVerificationProvider
import com.allatro.api.v1.Kcsbase
import com.allatro.api.v1.KeyCreate
import com.allatro.api.v1.KeyStatus
import com.allatro.api.v1.LocationData
import com.allatro.api.v1.LocationTypeData
import com.allatro.api.v1.LockType
import com.allatro.api.v1.PhoneImportValidationRequest
import com.allatro.api.v1.PushMessagePlatform
import com.allatro.api.v1.ReservationData
import com.allatro.api.v1.ReservationState
import com.allatro.api.v1.TaskDetails
import com.allatro.api.v1.TwilioVerificationChannel
import com.allatro.api.v1.TwilioVerificationLocale
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.api.Geofence
import com.allatro.mobilesdk.digitalkey.api.Guest
import com.allatro.mobilesdk.digitalkey.api.Hotel
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

import java.io.File

import retrofit.RetrofitError
import retrofit.mime.TypedFile

/**
 * The credentials provider and logger are used only by prepareApiRequest and for logging; kcsbase
 * is internal so that other code in the module can reach the raw client.
 */
class KcsBaseClientImpl(
        internal val kcsbase: Kcsbase,
        private val credentialsProvider: AllatroSdkCredentialsProvider,
        private val logger: Logger
) : KcsBaseClient {

    /**
     * Holds the fixed certificate signing request and the include parameters that select which
     * related resources the server returns alongside reservations.
     */
    companion object {
        /**
         * Certificate signing request sent with every new app install.
         */
        private const val CERTIFICATE_SIGNING_REQUEST = "-----BEGIN CERTIFICATE REQUEST-----\nMIICyTCCAbECAQAwgYMxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRQwEgYDVQQHEwtMb3MgQW5nZWxlczEOMAwGA1UEChMFS0VZUFIxHjAcBgNVBAsTFURldmljZSBBdXRoZW50aWNhdGlvbjEZMBcGA1UEAxMQMDBlMzgwNmM2NGI0MjA0ZDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMQKK9YO1KdJ6x+XD4i8lM5lRRYPBnPrSDDIhRw4gzVvnDtc/+kFgivzUYBbhBAC79A0HqvSIh2VmF1zNhJSjxnT40HPBqijpcnV2T7De/VoDzYVz6AM2ArpPBngol7ugHaN5+y7rPYV3Lm/twwsUD16GBjEAi22Jx+QFWasSHh4w+PQa0xheUJxaePW/w8oEepIFVrsDhCvS0ZTb81ZvTzlQb9gDLTfjOanU7kd49n1gvH+zQZShsXuOGtKgSFJBxbKOOBDKzcUwiqnVwu8eOKOkRX0Fl6YWTZ6LE8L46KREHUX2qs+R09U9xM/3DkTSw2fj+qBZmFx6IZ27Lc4YMECAwEAAaAAMA0GCSqGSIb3DQEBBQUAA4IBAQAG19dyoy5SmguzKyKcfWmGAwoNUucgGbZwtMpBTSqzwBF0r8ky2fKPeKAmcKRb6cggsdq++hFEQFXLxMN3QL0of/0z6mqJr++K1IsuHuwnjwSAjOiEr6qeqMHjhnq3BSHsiU2JOW2vsojtbN7j1e6WXYCvixb0bGXuAJ9mRYXnqIVQ79WHrfk+DNjachdeqYnaIrFiOIim6utQnCmLOtnRFtCRuDxKRaPoHsNF6C9MOxkq+eKvbTvvpfUcunHbB1F+6helgYlOcOvqxl1oSeugVv0V/0QV7CTcs20CrNtEg4PXJFjFB4XhxzNN6tpq/KnIxvzgW0iTpT+hnPDxQ8Oa\n-----END CERTIFICATE REQUEST-----"

        /**
         * Include value for a single reservation; only location resources come back in `included`,
         * which is all getReservation needs to pick the lock type and location id.
         */
        private const val INCLUDE_LOCATIONS = "locations"
        /**
         * Include value for the reservation list; it adds the affiliate and each location's type
         * so that getReservations can fill in hotel, room and description data without further
         * requests.
         */
        private const val INCLUDE_LOCATIONS_AFFILIATE = "affiliate,locations,locations.location_type"
    }

    /**
     * Fails with IllegalStateException when no location is included or when its lock type is not
     * one of the seven handled below; unlike convertLockType, it does not fall back to an
     * UNSUPPORTED value.
     */
    override fun getReservation(reservationId: String): Single<AllatroReservation> {
        return prepareApiRequest {
            val reservationResponse = kcsbase.getUserReservation(reservationId, INCLUDE_LOCATIONS)

            // Locations are read from the side-loaded `included` resources, not from the
            // reservation's own relationships.
            val locations = getLocationData(reservationResponse.included)

            // An empty list usually means the reservation has no room assigned yet, which is why
            // the message points to the checked-in state.
            if (locations.isEmpty()) {
                throw IllegalStateException("Reservation doesn't include location info. " +
                        "Make sure that the reservation is in 'checked-in' state.")
            }
            // Only the first location is considered.
            val location = locations[0]
            val lockType = location.attributes.lockType
            val keyType = when (lockType) {
                LockType.ASSA_ABLOY_LOCK -> AllatroLockType.ASSA_ABLOY
                LockType.DORMAKABA_LOCK -> AllatroLockType.DORMAKABA
                LockType.SALTO_LOCK -> AllatroLockType.SALTO
                LockType.HAEFELE_LOCK -> AllatroLockType.HAFELE
                LockType.MIWA_LOCK -> AllatroLockType.MIWA
                LockType.ONITY_LOCK -> AllatroLockType.ONITY
                LockType.OPENKEY_LOCK -> AllatroLockType.OPEN_KEY
                else -> throw IllegalStateException("Key `$lockType` is not supported by SDK")
            }
            // The external id is passed through normalizeExternalReservationIdIfNeeded, so it
            // changes only for one of the lock types mapped above.
            AllatroReservation(
                id = reservationId,
                externalReservationId = normalizeExternalReservationIdIfNeeded(reservationResponse.data.attributes.externalId, keyType),
                locationId = location.id,
                lockType = keyType
            )
        }
    }

    /**
     * Returns every active reservation that has a state, each joined to its first location, that
     * location's type and its affiliate.
     */
    override fun getReservations(): Single<List<AllatroReservationWithDetails>> {
        return prepareApiRequest {
            val reservationsResponse = kcsbase.listActiveReservations(INCLUDE_LOCATIONS_AFFILIATE)
            // The included resources are indexed by id once, so each reservation's joins below are
            // map lookups rather than list scans.
            val locationById = getLocationData(reservationsResponse.included).associateBy { it.id }
            val locationTypeById = getLocationTypes(reservationsResponse.included).associateBy { it.id }
            val affiliateById = getAffiliateData(reservationsResponse.included).associateBy { it.id }
            // Reservations with a null state are logged and dropped here, so
            // createReservationWithDetails never throws its null-state exception on this path.
            reservationsResponse.data.filter {
                if (it.attributes?.state == null) {
                    logger.error("Reservation '${it.id}' doesn't have status - we are skipping it")
                }
                it.attributes?.state != null
            }.map {
                // Only the first related location is used; a missing relationship or an id absent
                // from `included` leaves location null, and the reservation is still returned.
                val location = it.relationships?.locations?.data?.firstOrNull()?.id?.let { locationId ->
                    locationById[locationId]
                }
                // The location type is looked up only when a location was found; otherwise it
                // stays null.
                val locationType = location?.relationships?.locationType?.data?.id?.let { locationTypeId ->
                    locationTypeById[locationTypeId]
                }
                // getValue throws NoSuchElementException when the affiliate id is not in
                // `included`, and that error fails the whole list rather than skipping one
                // reservation; affiliate is therefore never null on this path.
                val affiliate = affiliateById.getValue(it.relationships.affiliate.data.id)

                createReservationWithDetails(location, locationType, it, affiliate)
            }
        }
    }

    /**
     * Builds the SDK view of one reservation; location, locationType and affiliate may each be
     * null, as in the fallback in importReservationByPhoneNumber, and each missing part degrades
     * to defaults instead of failing.
     */
    internal fun createReservationWithDetails(
            location: LocationData?,
            locationType: LocationTypeData?,
            reservation: ReservationData,
            affiliate: AffiliateData?
    ): AllatroReservationWithDetails {
        // A null state is the only input that makes this method throw.
        val state = reservation.attributes.state ?:
            throw IllegalArgumentException("Reservation state is NULL")

        // Each credit-card flag defaults to false when the affiliate, its config or the meta field
        // is missing, so with no affiliate the result is NOT_REQUIRED.
        val ccIsRequiredForCheckIn: Boolean = affiliate?.attributes?.config?.ccOnFile ?: false
        val ccIsOnFile: Boolean = reservation.attributes.metaFields?.get("cc_on_file") ?: false
        val manualEntryEnabledForAffiliate: Boolean = affiliate?.attributes?.config?.ccManualEntryEnabled
                ?: false

        val locationAttributes = location?.attributes
        val latitude = locationAttributes?.latitude
        val longitude = locationAttributes?.longitude
        // A geofence is created only when both coordinates exist; a location with a latitude and
        // longitude but no radiusM gets a 1000.0 radius.
        val geofence: Geofence? = if (latitude != null && longitude != null) {
            Geofence(latitude, longitude, locationAttributes?.radiusM ?: 1000.0f)
        } else {
            null
        }

        val idVerificationConfig: IdVerificationConfiguration? =
                affiliate?.attributes?.idVerificationConfig
        // Comparing with `== true` treats a missing config or a null enabled flag as disabled; an
        // enabled config with any provider other than the two mapped here also yields
        // NOT_REQUIRED.
        val idVerificationRequirement = if (idVerificationConfig?.enabled == true) {
            when (idVerificationConfig.provider) {
                IdVerificationProvider.SIMPLEIDCAPTURE -> IdVerificationRequirement.CAPTURE
                IdVerificationProvider.INCODE -> IdVerificationRequirement.VALIDATE_INCODE
                else -> IdVerificationRequirement.NOT_REQUIRED
            }
        } else {
            IdVerificationRequirement.NOT_REQUIRED
        }

        // Either signal is enough: an isIdVerified flag of true, or any non-null passed timestamp,
        // marks the guest as already verified.
        val isAlreadyVerified: Boolean = reservation.attributes.isIdVerified == true ||
                reservation.attributes.identityVerificationPassedTimestamp != null

        return AllatroReservationWithDetails(
                id = reservation.id,
                externalId = reservation.attributes.externalId,
                confirmationNumber = reservation.attributes.confirmationId,
                lockType = convertLockType(location?.attributes?.lockType),
                checkInTime = reservation.attributes.checkinDate,
                checkOutTime = reservation.attributes.checkoutDate,
                canCheckIn = reservation.meta.canCheckIn,
                canCheckOut = reservation.meta.canCheckOut,
                room = location?.attributes?.name,
                roomDescription = location?.attributes?.description ?: locationType?.attributes?.description,
                state = convertReservationState(state),
                guest = Guest(
                        firstName = reservation.attributes.firstName,
                        lastName = reservation.attributes.lastName,
                        middleName = reservation.attributes.middleName,
                        email = reservation.attributes.email
                ),
                hotel = if (affiliate == null) {
                        // With no affiliate data, the hotel carries only the affiliate id taken
                        // from the reservation's relationship.
                        Hotel(reservation.relationships.affiliate.data.id)
                    } else {
                        // Config-derived fields are null when the affiliate has no config, and
                        // expedited check-in then defaults to false.
                        Hotel(
                                id = affiliate.id,
                                hotelName = affiliate.attributes.name,
                                phone = affiliate.attributes.phone,
                                postalCode = affiliate.attributes.postalCode,
                                province = affiliate.attributes.province,
                                city = affiliate.attributes.city,
                                address1 = affiliate.attributes.address1,
                                address2 = affiliate.attributes.address2,
                                country = affiliate.attributes.country,
                                timezone = affiliate.attributes.timezone,
                                tosUrl = affiliate.attributes.config?.tosUrl,
                                checkInTime = affiliate.attributes.config?.checkInTime,
                                expeditedCheckInRequestEnabled = affiliate.attributes.config?.expeditedCheckinEnabled?.toBoolean() ?: false)
                },
                geofence = geofence,
                creditCardRequirement = calculateCreditCardRequirement(
                        ccIsRequiredForCheckIn,
                        ccIsOnFile,
                        manualEntryEnabledForAffiliate),
                idVerificationRequirement = idVerificationRequirement,
                idIsVerified = isAlreadyVerified
        )
    }

    /**
     * Evaluates its branches in order, so when the card is not required the other two flags are
     * ignored; for example, required=true, onFile=false and manual=true gives
     * CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED.
     */
    fun calculateCreditCardRequirement(
            ccIsRequiredForCheckIn: Boolean,
            ccIsOnFile: Boolean,
            manualEntryIsEnabled: Boolean) =
            when {
                // The three branches that follow cover the remaining on-file and manual-entry
                // combinations, and the else branch is the case where both are true.
                !ccIsRequiredForCheckIn -> AllatroCreditCardRequirement.NOT_REQUIRED
                !ccIsOnFile && !manualEntryIsEnabled -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED
                !ccIsOnFile && manualEntryIsEnabled -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                ccIsOnFile && !manualEntryIsEnabled -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED
                else -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
            }

    /**
     * The when has no else branch, so every ReservationState constant must be mapped here for the
     * expression to compile.
     */
    private fun convertReservationState(state: ReservationState) =
        when(state) {
        ReservationState.PENDING -> AllatroReservationState.PENDING
        ReservationState.RESERVED -> AllatroReservationState.RESERVED
        ReservationState.PRE_CHECKED_IN -> AllatroReservationState.PRE_CHECKED_IN
        ReservationState.CHECKED_IN -> AllatroReservationState.CHECKED_IN
        ReservationState.CHECKED_OUT -> AllatroReservationState.CHECKED_OUT
        ReservationState.ARCHIVED -> AllatroReservationState.ARCHIVED
        ReservationState.CANCELED -> AllatroReservationState.CANCELED
    }

    /**
     * Hands prepareApiRequest a callable object that receives this client, so the import runs with
     * the same Single wrapping and token handling as the inline calls.
     */
    override fun importReservation(
            confirmationNumber: String,
            lastName: String
    ): Single<AllatroMobileSdkWithRx.ReservationImportResult> {
        return prepareApiRequest(KcsBaseClientImplImportReservation(confirmationNumber, lastName, this))
    }

    /**
     * Same pattern as importReservation, keyed by loyalty number instead of confirmation number.
     */
    override fun importReservationByLoyaltyNumber(
            loyaltyNumber: String,
            lastName: String
    ): Single<AllatroMobileSdkWithRx.LoyaltyReservationImportResult> {
        return prepareApiRequest(KcsBaseClientImplImportReservationByLoyaltyNumber(loyaltyNumber, lastName, this))
    }

    /**
     * Never throws: a null lock type maps to NONE and any unmapped value maps to UNSUPPORTED,
     * which lets the reservation list include rooms whose locks the SDK cannot open.
     */
    private fun convertLockType(rawLockType: LockType?): AllatroReservationKeyType {
        return when (rawLockType) {
            null -> AllatroReservationKeyType.NONE
            LockType.ASSA_ABLOY_LOCK -> AllatroReservationKeyType.ASSA_ABLOY
            LockType.SALTO_LOCK -> AllatroReservationKeyType.SALTO
            LockType.HAEFELE_LOCK -> AllatroReservationKeyType.HAFELE
            LockType.DORMAKABA_LOCK -> AllatroReservationKeyType.DORMAKABA
            LockType.MIWA_LOCK -> AllatroReservationKeyType.MIWA
            LockType.ONITY_LOCK -> AllatroReservationKeyType.ONITY
            LockType.OPENKEY_LOCK -> AllatroReservationKeyType.OPEN_KEY
            else -> AllatroReservationKeyType.UNSUPPORTED
        }
    }


    /**
     * Runs only the server call inside prepareApiRequest; the mapping to AllatroUser is applied
     * afterwards to the emitted response.
     */
    override fun getCurrentLoggedInUser(): Single<AllatroUser> {
        return prepareApiRequest { kcsbase.me() }
            .map { user ->
                AllatroUser(
                    user.data.id,
                    user.data.attributes.firstName,
                    user.data.attributes.lastName,
                    user.data.attributes.email
                )
            }
    }

    /**
     * Registers this device as an Android install that receives push through GCM, with the given
     * push token, the fixed signing request and isHidden set to false.
     */
    override fun createAppInstall(userId: String,
                                  fcmToken: String,
                                  applicationId: String): Single<AllatroAppInstall> {
        return prepareApiRequest {
            kcsbase.createAppInstall(userId, CreateAppInstallRequest().apply {
                this.data = AppInstallRequestData().apply {
                    this.attributes = AppInstall().apply {
                        this.deviceType = AppInstallPlatform.ANDROID
                        this.applicationId = applicationId
                        this.certificateSigningRequest = CERTIFICATE_SIGNING_REQUEST
                        this.messagePlatform = PushMessagePlatform.GCM
                        this.isHidden = false
                        this.messagePlatformId = fcmToken
                    }
                    this.type = "app_install"
                }
            })
        }.map {
            // Only the new install id comes from the response; the user id is carried over from
            // the argument.
            AllatroAppInstall(userId, it.data.id)
        }
    }

    /**
     * Changes only the push token and the hidden flag; the install id is sent both as a path
     * argument and in the request body.
     */
    override fun updateAppInstall(
            currentAppInstall: AllatroAppInstall,
            newFcmToken: String
    ): Single<AllatroAppInstall> {
        return prepareApiRequest {
            kcsbase.updateAppInstall(
                    currentAppInstall.userId,
                    currentAppInstall.appInstallId,
                    AppInstallUpdateRequest().apply {
                        this.data = AppInstallUpdateData().apply {
                            this.attributes = AppInstallUpdate().apply {
                                this.isHidden = false
                                this.messagePlatformId = newFcmToken
                            }
                            this.type = "app_install"
                            this.id = currentAppInstall.appInstallId
                        }
                    })
        }.map {
            // The id is taken from the response instead of being reused from currentAppInstall.
            AllatroAppInstall(currentAppInstall.userId, it.data.id)
        }
    }

    /**
     * Rebuilds the install from the id the server returns, paired with the caller's user id.
     */
    override fun getAppInstall(appInstall: AllatroAppInstall): Single<AllatroAppInstall> {
        return prepareApiRequest {
            kcsbase.getAppInstall(appInstall.userId, appInstall.appInstallId)
        }.map {
            AllatroAppInstall(appInstall.userId, it.data.id)
        }
    }

    /**
     * The returned info carries the server-assigned key id and the key retrieval URL, with the
     * reservation id copied from the argument.
     */
    override fun createKey(reservationId: String,
                           locationId: String,
                           appInstall: AllatroAppInstall): Single<AllatroKeyCreationInfo> {
        return prepareApiRequest {
            kcsbase.createNewKey(reservationId, createNewKeyRequest(appInstall, reservationId, locationId))
        }.map {
            AllatroKeyCreationInfo(it.data.id, reservationId, it.data.attributes.keyRetrievalUrl)
        }
    }

    /**
     * ignoreElement discards the server response, so callers learn only whether activation
     * completed or failed.
     */
    override fun activateKey(reservationId: String, keyId: String): Completable {
        return prepareApiRequest {
            kcsbase.activateKey(reservationId, keyId,"")
        }.ignoreElement()
    }

    /**
     * Builds a single key request tied to one app install, one reservation and exactly one
     * location.
     */
    private fun createNewKeyRequest(appInstall: AllatroAppInstall,
                                        reservationId: String,
                                        locationId: String) =
            CreateNewKeyRequest().apply {
                this.data = CreateKeyData().apply {
                    this.type = "key"
                    this.attributes = KeyCreate().apply {
                        this.appInstallId = appInstall.appInstallId
                        this.reservation = Entity().apply {
                            this.id = reservationId
                            this.type = "reservation"
                        }
                        this.locations = arrayOf(Entity().apply {
                            this.id = locationId
                            this.type = "location"
                        })
                    }
                }
            }

    /**
     * Keeps only keys whose status is ACTIVE or PENDING; keys in any other status are left out of
     * the returned ids.
     */
    override fun getActiveKeyIds(reservationId: String,
                                 appInstall: AllatroAppInstall): Single<List<String>> {
        return prepareApiRequest {
            kcsbase.listUserKeys(
                    reservationId,
                    appInstall.appInstallId,
                    null,
                    ""
            ).data
                    .filter { it.attributes.status == KeyStatus.ACTIVE || it.attributes.status == KeyStatus.PENDING }
                    .map { it.id }
                    .toList()
        }
    }

    /**
     * Completes once the server call returns; the response body is not inspected.
     */
    override fun deleteAppInstall(appInstall: AllatroAppInstall): Completable {
        return prepareApiRequest {
            kcsbase.deleteAppInstall(appInstall.userId, appInstall.appInstallId)
        }.ignoreElement()
    }

    /**
     * Emits the folio URL when the reservation's meta has one and completes empty otherwise;
     * request errors surface as errors instead.
     */
    override fun getFolioUrl(reservationId: String): Maybe<String> {
        return prepareApiRequest {
            kcsbase.getUserReservation(reservationId, "")
        }
                .flatMapMaybe {
                    it.data.meta.folioDetailsUrl?.let { url -> Maybe.just(url) } ?: Maybe.empty()
                }
    }

    /**
     * Delegates to a callable object so that prepareApiRequest wraps the check-in call; the
     * attachments may be null.
     */
    override fun startMobileCheckIn(reservationId: String, idDocument: CheckInAttachment?, selfieFile: CheckInAttachment?): Single<TaskDetails> {
        return prepareApiRequest(KcsBaseClientImplStartMobileCheckIn(idDocument, selfieFile, this, reservationId))
    }

    /**
     * Same delegation as startMobileCheckIn, with the card token and card details passed through
     * unchanged.
     */
    override fun startMobileCheckInWithPaymentToken(reservationId: String, paymentToken: String, paymentCardType: String, firstSixDigits: String?, lastFourDigits: String, expirationMonth: Int, expirationYear: Int, idDocument: CheckInAttachment?, selfieFile: CheckInAttachment?): Single<TaskDetails> {
        return prepareApiRequest(KcsBaseClientImplStartMobileCheckInWithPaymentToken(paymentToken, paymentCardType, firstSixDigits, lastFourDigits, expirationMonth, expirationYear, idDocument, selfieFile, this, reservationId))
    }

    /**
     * Sends an empty asynchronous check-out request; the returned TaskDetails is what
     * getTaskStatus is later polled with.
     */
    override fun startMobileCheckOut(reservationId: String): Single<TaskDetails> {
        return prepareApiRequest {
            kcsbase.checkoutReservationByGuestAsynchronously(reservationId, AsyncCheckOutRequest())
        }
    }

    /**
     * Logs every poll, so each call made by a polling loop adds one info log entry.
     */
    override fun getTaskStatus(taskId: String): Single<TaskDetails> {
        return prepareApiRequest {
            logger.info("Task $taskId state polling")
            val details = kcsbase.getTaskStatus(taskId)
            details
        }
    }

    /**
     * Uploads the file with an image/jpeg type and a content-disposition header built from the
     * file name, whatever the file's actual contents.
     */
    override fun matchSelfieWithDocument(reservationId: String, selfie: File): Single<AcuantVerificationResponse> {
        return prepareApiRequest {
            kcsbase.matchSelfieFaceWithDocument(reservationId,
                    "attachment; filename=${selfie.name}",
                    TypedFile("image/jpeg", selfie))
        }
    }

    /**
     * Only completion is reported; importReservationByPhoneNumber then takes a verificationCode
     * together with the phone number.
     */
    override fun verifyPhoneNumber(phone: String, channel: TwilioVerificationChannel, locale: TwilioVerificationLocale): Completable {
        return prepareApiRequest {
            kcsbase.verifyPhoneNumber(
                PhoneImportValidationRequest().apply {
                    setPhone(phone)
                    setChannel(channel)
                    setLocale(locale)
                }
            )
        }.ignoreElement()
    }

    /**
     * Maps server 4xx errors to IllegalArguments and passes every other error on unchanged.
     */
    override fun importReservationByPhoneNumber(
            phone: String,
            verificationCode: String,
            lastName: String
    ): Single<AllatroMobileSdkWithRx.PhoneReservationImportResult> {
        // A null or empty import gives Success with an empty list; otherwise the imported ids are
        // matched against a fresh reservation list.
        return prepareApiRequest(KcsBaseClientImplImportReservationByPhoneNumber(phone, verificationCode, lastName, this))
            .flatMap { importResult ->
                if (importResult.isNullOrEmpty()) {
                    Single.just(AllatroMobileSdkWithRx.PhoneReservationImportResult.Success(emptyList()))
                } else {
                    // Reuses getReservations to get full details, then keeps only the reservations
                    // whose ids were just imported.
                    getReservations().map { allReservations: List<AllatroReservationWithDetails> ->
                        val importedReservationIds = importResult.map { it.id }.toSet()
                        AllatroMobileSdkWithRx.PhoneReservationImportResult.Success(
                            allReservations.filter { importedReservationIds.contains(it.id) }
                        )
                    }.onErrorReturn {
                        // If the full list fails, each imported reservation is built with no
                        // location, type or affiliate, which gives lock type NONE, no geofence and
                        // a hotel with only its id; a null state still makes this path fail.
                        AllatroMobileSdkWithRx.PhoneReservationImportResult.Success(importResult.map {
                            createReservationWithDetails(null, null, it, null)
                        })
                    }
                }
            }
            .cast(AllatroMobileSdkWithRx.PhoneReservationImportResult::class.java)
            .onErrorResumeNext { error ->
                if (error is RetrofitError) {
                    // A RetrofitError without a response gives -1, so network failures are
                    // rethrown; for example, 404 becomes IllegalArguments while 500 is rethrown.
                    when (error.response?.status ?: -1) {
                        in 400..499 -> Single.just(AllatroMobileSdkWithRx.PhoneReservationImportResult.IllegalArguments)
                        else -> Single.error(error)
                    }
                } else {
                    Single.error(error)
                }
            }
    }

    /**
     * Every server call in this class goes through here, so a change to the wrapping or token
     * handling affects all of them at once.
     */
    private fun <T> prepareApiRequest(runnable: () -> T): Single<T> {
        return safeSingleFromRunnable(logger, runnable).handleOutdatedToken(logger, credentialsProvider)
    }

    /**
     * Dormakaba reservations need their external id normalized.
     */
    private fun normalizeExternalReservationIdIfNeeded(externalReservationId: String, lockType: AllatroLockType) =
            if (lockType == AllatroLockType.DORMAKABA) {
                // Normalization is applied only to the one lock type checked above; every other
                // lock type returns the external id unchanged.
                externalReservationId.normalizeReservationExternalId(logger)
            } else {
                externalReservationId
            }
}
