/*
 * Stores the mobile key flow's progress and per-reservation data: the flow state and a few UI
 * flags go to a key-value store, while reservations, their meta info and their notifications live
 * in three DAOs. Reservations arrive as SDK objects and are flattened into ReservationEntity rows.
 * On the way out, buildReservation joins each row with its meta row to derive the credit card and
 * ID verification states carried by the domain Reservation. Every meta-row write reads the current
 * row, copies it with one field changed (or builds a fresh row when none exists), then inserts the
 * result. replaceReservations drops meta and notification rows of reservations that disappear, and
 * wipe clears all three tables and the flags.
 */
package com.tornelia.icedroidplus.core.mobilekey

import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState
import com.tornelia.icedroidplus.core.mobilekey.persistence.Geofence
import com.tornelia.icedroidplus.core.mobilekey.persistence.Guest
import com.tornelia.icedroidplus.core.mobilekey.persistence.Hotel
import com.tornelia.icedroidplus.core.mobilekey.persistence.IdVerificationState
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.GeofenceEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.GuestEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.HotelEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCapturedIdAttachment
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCcInfo
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationDao
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationMetaDao
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationMetaEntity
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationNotificationDao
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Reservation rows, meta rows and notification rows are keyed by the same reservation id, which is
 * what lets the deletes in replaceReservations and the join in buildReservation line up.
 */
class MobileKeyFlowStatePersisterImpl(
    private val keyValuePersister: KeyValuePersister,
    private val reservationDao: ReservationDao,
    private val reservationMetaDao: ReservationMetaDao,
    private val reservationNotificationsDao: ReservationNotificationDao
) : MobileKeyFlowStatePersister {

    /**
     * Only the enum ordinal is stored, so the persisted value is an index into
     * MobileKeyFlowState's declaration order.
     */
    override fun saveState(state: MobileKeyFlowStatePersister.MobileKeyFlowState) {
        keyValuePersister.putInt(
            PREF_KEY_FLOW_STATE,
            state.ordinal
        )
    }

    /**
     * The read is deferred into fromCallable, so the store is queried on each subscription rather
     * than when getState is called; with nothing stored the default is LANDING's ordinal.
     */
    override fun getState(): Single<MobileKeyFlowStatePersister.MobileKeyFlowState> {
        return Single.fromCallable {
            keyValuePersister.getInt(
                PREF_KEY_FLOW_STATE,
                MobileKeyFlowStatePersister.MobileKeyFlowState.LANDING.ordinal
            )
        }.map {
            // Maps the stored int back by position, so reordering or removing enum constants
            // changes which state an already saved number means.
            MobileKeyFlowStatePersister.MobileKeyFlowState.values()[it]
        }
    }

    /**
     * The SDK object is converted to a row first; credit card details and attachments are not part
     * of this row and stay in the meta table.
     */
    override fun persistReservation(allatroReservation: AllatroReservationWithDetails): Completable {
        return reservationDao.insert(allatroReservation.asReservationEntity())
    }

    override fun persistReservations(allatroReservations: List<AllatroReservationWithDetails>): Completable {
        return reservationDao.insertAll(allatroReservations.map {
            it.asReservationEntity()
        })
    }

    /**
     * Reads the current rows once, then merges all deletes and the final replace, so an error in
     * one step is reported only after every other step has run.
     */
    override fun replaceReservations(allatroReservations: List<AllatroReservationWithDetails>): Completable {
        return reservationDao.getAll().flatMapCompletable { currentReservationList ->
            Completable.mergeDelayError { emitter ->
                // Drop notifications and meta info of reservations that are no longer present
                val removedReservationsIds = currentReservationList.map { it.id }.toMutableSet()
                // Subtracting the incoming ids leaves only reservations that vanish; for current
                // {A, B, C} and incoming {B, D}, the set ends as {A, C}.
                allatroReservations.forEach { removedReservationsIds.remove(it.id) }
                // Each vanished id yields two deletes, one for its notifications and one for its
                // meta row; ids still present keep their meta info such as saved card tokens.
                removedReservationsIds.map {
                    emitter.onNext(reservationNotificationsDao.delete(it))
                    emitter.onNext(reservationMetaDao.delete(it))
                }
                // Wrapping the replace in fromAction makes it run only when the merge subscribes
                // to this Completable, rather than while the list of operations is being built.
                emitter.onNext(Completable.fromAction {
                    reservationDao.replaceAll(allatroReservations.map { it.asReservationEntity() })
                })
                emitter.onComplete()
            }
        }
    }

    /**
     * If no row has this id the Maybe completes empty; otherwise the row is enriched with its meta
     * info before being emitted.
     */
    override fun getReservation(reservationId: String): Maybe<Reservation> {
        return reservationDao.getById(reservationId).concatMap { reservation ->
            buildReservation(reservation).toMaybe()
        }
    }

    /**
     * Flattens the list and builds each reservation one after another, so the result keeps the
     * DAO's order; an empty table gives an empty list.
     */
    override fun getAllReservations(): Single<List<Reservation>> {
        return reservationDao.getAll()
            .toObservable()
            .concatMapIterable { it }
            .concatMapSingle { buildReservation(it) }
            .toList()
    }

    /**
     * Each new list from the DAO is rebuilt in full; concatMapSingle finishes rebuilding one
     * emission before starting the next, so results arrive in the DAO's emission order.
     */
    override fun observeAllReservations(): Flowable<List<Reservation>> {
        return reservationDao.observeAll().concatMapSingle { reservationEntityList ->
            Single.concat(reservationEntityList.map { reservationEntity ->
                buildReservation(reservationEntity)
            }).toList()
        }
    }

    /**
     * A reservation without a meta row is treated as having a default meta entity built from its
     * id alone, so the derivation below always has an entity to read.
     */
    private fun buildReservation(reservation: ReservationEntity): Single<Reservation> =
        reservationMetaDao.getReservationMetaInfo(reservation.id)
            .toSingle(ReservationMetaEntity(reservation.id))
            .map { entity ->
                val cc = when (reservation.creditCardRequirement) {
                    // For the three fixed requirements the stored card info is ignored and the
                    // state mirrors the requirement directly.
                    AllatroCreditCardRequirement.NOT_REQUIRED -> CreditCardState.NotRequired

                    AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED ->
                        CreditCardState.CcIsNotOnFileAndManualEntryDenied

                    AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED ->
                        CreditCardState.CcIsOnFileAndManualEntryDenied

                    // Only the two manual-entry-allowed requirements let a user-entered card
                    // override the requirement-derived state.
                    AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED,
                    AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED -> {
                        // Records whether the hotel already had a card on file, so it can be kept
                        // inside ManualCcEntryIsSet and restored when the reservation is written
                        // back.
                        val cardOnFileMarker =
                            reservation.creditCardRequirement == AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                        when {
                            // With no saved card the state falls back to the plain allowed
                            // variant; for example CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED with no
                            // ccInfo yields CcIsOnFileAndManualEntryAllowed.
                            entity.ccInfo == null ->
                                when {
                                    cardOnFileMarker -> CreditCardState.CcIsOnFileAndManualEntryAllowed
                                    else -> CreditCardState.CcIsNotOnFileAndManualEntryAllowed
                                }
                            else -> CreditCardState.ManualCcEntryIsSet(
                                cardToken = entity.ccInfo.cardToken,
                                cardType = entity.ccInfo.cardType,
                                first6Digits = entity.ccInfo.first6Digits,
                                last4Digits = entity.ccInfo.last4Digits,
                                expirationMonth = entity.ccInfo.expirationMonth,
                                expirationYear = entity.ccInfo.expirationYear,
                                replacedCcOnFile = cardOnFileMarker
                            )
                        }
                    }
                }
                // The ID verification state is derived from the requirement, and different
                // requirements take it from different sources: the meta row's attachments or the
                // reservation's own verified flag.
                val idVerificationState =
                    when {
                        reservation.idVerificationRequirement == IdVerificationRequirement.CAPTURE -> {
                            when {
                                // Both the ID document and the selfie must be stored; either one
                                // alone still counts as NOT_VERIFIED.
                                entity.idDocumentAttachment != null && entity.selfieFileAttachment != null -> IdVerificationState.DOCUMENTS_CAPTURED
                                else -> IdVerificationState.NOT_VERIFIED
                            }
                        }
                        // For VALIDATE_INCODE, only the reservation's idVerified flag decides, and
                        // stored attachments are not consulted.
                        reservation.idVerificationRequirement == IdVerificationRequirement.VALIDATE_INCODE -> {
                            when {
                                reservation.idVerified -> IdVerificationState.VERIFIED
                                else -> IdVerificationState.NOT_VERIFIED
                            }
                        }
                        else -> IdVerificationState.NOT_VERIFIED
                    }
                // The two derived states are passed in because they come from the meta row, which
                // the entity-to-domain mapping cannot see.
                reservation.asReservation(cc, idVerificationState)
            }

    /**
     * Writes back through the reverse mapping, where ManualCcEntryIsSet collapses to a requirement
     * value; the card details themselves are not stored in the reservation row.
     */
    override fun updateReservation(reservation: Reservation): Completable =
        reservationDao.update(reservation.asReservationEntity())

    override fun updateReservation(reservation: AllatroReservationWithDetails): Completable {
        return reservationDao.update(reservation.asReservationEntity())
    }

    /**
     * Deletes only the reservation row; its meta and notification rows are left as they are.
     */
    override fun removeReservation(reservationId: String): Completable =
        reservationDao.delete(reservationId)

    override fun saveShouldHideBreadcrumbs(shouldHideBreadcrumbs: Boolean) =
        keyValuePersister.putBoolean(PREF_SHOULD_HIDE_BREADCRUMBS, shouldHideBreadcrumbs)

    override fun getShouldHideBreadcrumbs(): Boolean =
        keyValuePersister.getBoolean(PREF_SHOULD_HIDE_BREADCRUMBS, false)

    override fun saveOnboardingIsShownForMainScreen(isShown: Boolean) =
        keyValuePersister.putBoolean(PREF_ONBOARDING_IS_SHOWN_MAIN, isShown)

    override fun getOnboardingIsShownForMainScreen(): Boolean =
        keyValuePersister.getBoolean(PREF_ONBOARDING_IS_SHOWN_MAIN, false)

    override fun saveOnboardingIsShownForOfflineMode(isShown: Boolean) =
        keyValuePersister.putBoolean(PREF_ONBOARDING_IS_SHOWN_OFFLINE, isShown)

    override fun getOnboardingIsShownForOfflineMode(): Boolean =
        keyValuePersister.getBoolean(PREF_ONBOARDING_IS_SHOWN_OFFLINE, false)

    /**
     * When a meta row exists, only ccInfo is replaced, so attachments and the expedited flag
     * survive; otherwise a new row is built from the card fields.
     */
    override fun saveCreditCardToken(
        reservationId: String,
        cardToken: String,
        cardType: String,
        first6Digits: String,
        last4Digits: String,
        expirationMonth: Int,
        expirationYear: Int
    ): Completable = reservationMetaDao.getReservationMetaInfo(reservationId)
        .map {
            it.copy(
                ccInfo = ReservationCcInfo(
                    cardToken = cardToken,
                    cardType = cardType,
                    first6Digits = first6Digits,
                    last4Digits = last4Digits,
                    expirationMonth = expirationMonth,
                    expirationYear = expirationYear
                )
            )
        }
        .toSingle(
            ReservationMetaEntity(
                reservationId = reservationId,
                cardToken = cardToken,
                cardType = cardType,
                first6Digits = first6Digits,
                last4Digits = last4Digits,
                expirationMonth = expirationMonth,
                expirationYear = expirationYear
            )
        )
        .flatMapCompletable {
            // The same insert serves both the updated copy and the freshly built row.
            reservationMetaDao.insert(it)
        }

    /**
     * Clearing ccInfo turns an allowed requirement back into its plain state in buildReservation;
     * if no row exists, a row holding only the id is inserted.
     */
    override fun deleteCreditCardToken(reservationId: String): Completable =
        reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { it.copy(ccInfo = null) }
            .toSingle(ReservationMetaEntity(reservationId = reservationId))
            .flatMapCompletable {
                reservationMetaDao.insert(it)
            }

    /**
     * Sets the flag on an existing row, keeping its other fields, or creates a row with just this
     * flag set.
     */
    override fun saveExpeditedCheckInAttempt(reservationId: String): Completable =
        reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { it.copy(expeditedCheckInAttempted = true) }
            .toSingle(
                ReservationMetaEntity(
                    reservationId = reservationId,
                    expeditedCheckInAttempted = true
                )
            )
            .flatMapCompletable {
                reservationMetaDao.insert(it)
            }

    /**
     * A missing meta row reads as false.
     */
    override fun getExpeditedCheckInAttempt(reservationId: String): Single<Boolean> =
        reservationMetaDao.getReservationMetaInfo(reservationId)
            .map { it.expeditedCheckInAttempted }
            .toSingle(false)

    /**
     * A new row starts with no selfie, while an existing row keeps its selfie. Saving the document
     * and the selfie in either order therefore ends with both set, which buildReservation needs
     * for DOCUMENTS_CAPTURED.
     */
    override fun saveIdDocumentAttachment(
        reservationId: String,
        attachment: ReservationCapturedIdAttachment
    ): Completable = reservationMetaDao.getReservationMetaInfo(reservationId)
        .map {
            it.copy(idDocumentAttachment = attachment)
        }
        .toSingle(
            ReservationMetaEntity(
                reservationId = reservationId,
                idDocumentAttachment = attachment,
                selfieFileAttachment = null
            )
        )
        .flatMapCompletable {
            reservationMetaDao.insert(it)
        }

    /**
     * Mirror of saveIdDocumentAttachment: an existing row keeps its ID document, and a new row
     * starts without one.
     */
    override fun saveSelfieFileAttachment(
        reservationId: String,
        attachment: ReservationCapturedIdAttachment
    ): Completable = reservationMetaDao.getReservationMetaInfo(reservationId)
        .map {
            it.copy(selfieFileAttachment = attachment)
        }
        .toSingle(
            ReservationMetaEntity(
                reservationId = reservationId,
                selfieFileAttachment = attachment,
                idDocumentAttachment = null
            )
        )
        .flatMapCompletable {
            reservationMetaDao.insert(it)
        }

    /**
     * A missing meta row yields CheckInRequestAttachmentsMap.EMPTY; a row with neither attachment
     * yields a map whose two entries are both null.
     */
    override fun getReservationAttachments(reservationId: String): Single<AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap> =
        reservationMetaDao.getReservationMetaInfo(reservationId)
            .map {
                // Each attachment is named after the last path segment of its location; without
                // one the name falls back to a built one, for example "selfie_R1.jpg" for
                // reservation id "R1".
                AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap(
                    selfie = it.selfieFileAttachment?.let { selfie ->
                        AllatroMobileSdkWithRx.CheckInRequestAttachment(
                            name = selfie.location.lastPathSegment ?: "selfie_$reservationId.jpg",
                            content = selfie.location,
                            type = selfie.mediaType
                        )
                    },
                    idDocument = it.idDocumentAttachment?.let { idDoc ->
                        AllatroMobileSdkWithRx.CheckInRequestAttachment(
                            name = idDoc.location.lastPathSegment ?: "id_$reservationId.jpg",
                            content = idDoc.location,
                            type = idDoc.mediaType
                        )
                    }
                )
            }
            .toSingle(AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap.EMPTY)

    /**
     * The three table deletes run merged, with errors delayed until all have finished.
     */
    override fun wipe(): Completable {
        return Completable.mergeArrayDelayError(
            reservationDao.deleteAll(),
            reservationMetaDao.deleteAll(),
            reservationNotificationsDao.deleteAll()
        ).doOnComplete {
            // These keys are removed in doOnComplete, so they are cleared only when all three
            // deletes succeed; if any delete fails, the flow state and flags stay.
            with(keyValuePersister) {
                remove(PREF_KEY_FLOW_STATE)
                remove(PREF_SHOULD_HIDE_BREADCRUMBS)
                remove(PREF_ONBOARDING_IS_SHOWN_MAIN)
                remove(PREF_ONBOARDING_IS_SHOWN_OFFLINE)
            }
        }
    }

    /**
     * Missing guest names become empty strings, and the hotel check-in time is stored as ISO local
     * time text, for example 15:00 as "15:00", or null when absent.
     */
    private fun AllatroReservationWithDetails.asReservationEntity() =
        ReservationEntity(
            id = this.id,
            externalId = this.externalId,
            checkInTime = this.checkInTime,
            canCheckIn = this.canCheckIn,
            checkOutTime = this.checkOutTime,
            canCheckOut = this.canCheckOut,
            roomNumber = this.room,
            roomDescription = this.roomDescription,
            state = this.state,
            guest = GuestEntity(
                firstName = this.guest.firstName ?: "",
                lastName = this.guest.lastName ?: "",
                email = this.guest.email
            ),
            hotel = HotelEntity(
                id = this.hotel.id,
                name = this.hotel.hotelName,
                city = this.hotel.city,
                tosUrl = this.hotel.tosUrl,
                phone = this.hotel.phone,
                postalCode = this.hotel.postalCode,
                province = this.hotel.province,
                address1 = this.hotel.address1,
                address2 = this.hotel.address2,
                country = this.hotel.country,
                timeZone = this.hotel.timezone,
                checkInTime = this.hotel.checkInTime?.format(DateTimeFormatter.ISO_LOCAL_TIME),
                expeditedCheckInAllowed = this.hotel.expeditedCheckInRequestEnabled
            ),
            creditCardRequirement = this.creditCardRequirement,
            idVerificationRequirement = this.idVerificationRequirement,
            idVerified = this.idIsVerified,
            isLockPresent = this.isLockPresent,
            keyType = this.lockType,
            geofence = this.geofence?.let { GeofenceEntity(it.lat, it.lon, it.radiusM) }
        )

    /**
     * Reverse of asReservation for a domain object. idVerified is true only for VERIFIED, so
     * DOCUMENTS_CAPTURED is stored as false, and attachments are rebuilt from the meta row on the
     * next read.
     */
    private fun Reservation.asReservationEntity() =
        ReservationEntity(
            id = this.id,
            externalId = this.externalId,
            checkInTime = this.checkInTime,
            canCheckIn = this.canCheckIn,
            checkOutTime = this.checkOutTime,
            canCheckOut = this.canCheckOut,
            roomNumber = this.roomNumber,
            roomDescription = this.roomDescription,
            state = this.state,
            guest = GuestEntity(
                firstName = this.guest.firstName,
                lastName = this.guest.lastName,
                email = this.guest.email
            ),
            hotel = HotelEntity(
                id = this.hotel.id,
                name = this.hotel.name,
                city = this.hotel.city,
                tosUrl = this.hotel.tosUrl,
                phone = this.hotel.phone,
                postalCode = this.hotel.postalCode,
                province = this.hotel.province,
                address1 = this.hotel.address1,
                address2 = this.hotel.address2,
                country = this.hotel.country,
                timeZone = this.hotel.timeZone,
                checkInTime = this.hotel.checkInTime?.format(DateTimeFormatter.ISO_LOCAL_TIME),
                expeditedCheckInAllowed = this.hotel.expeditedCheckInAllowed
            ),
            creditCardRequirement = when (val creditCardState = this.creditCardState) {
                CreditCardState.NotRequired -> AllatroCreditCardRequirement.NOT_REQUIRED
                CreditCardState.CcIsNotOnFileAndManualEntryDenied -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_DENIED
                CreditCardState.CcIsOnFileAndManualEntryDenied -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_DENIED
                CreditCardState.CcIsNotOnFileAndManualEntryAllowed -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                CreditCardState.CcIsOnFileAndManualEntryAllowed -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                is CreditCardState.ManualCcEntryIsSet -> when {
                    // The replacedCcOnFile flag restores the original requirement, so a manual
                    // card entered over an on-file card maps back to
                    // CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED.
                    creditCardState.replacedCcOnFile -> AllatroCreditCardRequirement.CC_IS_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                    else -> AllatroCreditCardRequirement.CC_IS_NOT_ON_FILE_AND_MANUAL_ENTRY_ALLOWED
                }
            },
            idVerificationRequirement = this.idVerificationRequirement,
            idVerified = this.idVerificationState == IdVerificationState.VERIFIED,
            isLockPresent = this.isLockPresent,
            keyType = this.keyType,
            geofence = this.geofence?.let { GeofenceEntity(it.lat, it.lon, it.radiusM) }
        )

    /**
     * Copies the row's fields one-to-one and parses the stored check-in time text back to a
     * LocalTime; the credit card and ID states must already have been derived by the caller.
     */
    private fun ReservationEntity.asReservation(
        creditCardState: CreditCardState,
        idVerificationState: IdVerificationState
    ) = Reservation(
        id = this.id,
        externalId = this.externalId,
        checkInTime = this.checkInTime,
        canCheckIn = this.canCheckIn,
        checkOutTime = this.checkOutTime,
        canCheckOut = this.canCheckOut,
        roomNumber = this.roomNumber,
        roomDescription = this.roomDescription,
        guest = Guest(
            firstName = this.guest.firstName,
            lastName = this.guest.lastName,
            email = this.guest.email
        ),
        creditCardState = creditCardState,
        hotel = Hotel(
            id = this.hotel.id,
            name = this.hotel.name,
            city = this.hotel.city,
            tosUrl = this.hotel.tosUrl,
            phone = this.hotel.phone,
            postalCode = this.hotel.postalCode,
            province = this.hotel.province,
            address1 = this.hotel.address1,
            address2 = this.hotel.address2,
            country = this.hotel.country,
            timeZone = this.hotel.timeZone,
            checkInTime = this.hotel.checkInTime?.let {
                // Parsing with the same ISO_LOCAL_TIME formatter used for writing gives back the
                // stored time, for example "15:00" as 15:00.
                LocalTime.parse(
                    it,
                    DateTimeFormatter.ISO_LOCAL_TIME
                )
            },
            expeditedCheckInAllowed = this.hotel.expeditedCheckInAllowed
        ),
        idVerificationRequirement = this.idVerificationRequirement,
        idVerificationState = idVerificationState,
        isLockPresent = this.isLockPresent,
        keyType = this.keyType,
        state = this.state,
        geofence = this.geofence?.let { Geofence(it.lat, it.lon, it.radiusM) }
    )

    /**
     * Keys in the key-value store used by the flag and state methods; wipe removes these same four
     * keys.
     */
    companion object {
        private const val PREF_KEY_FLOW_STATE = "key_flow_state"
        private const val PREF_SHOULD_HIDE_BREADCRUMBS = "should_hide_breadcrumbs"
        private const val PREF_ONBOARDING_IS_SHOWN_MAIN = "onboarding_is_shown_main"
        private const val PREF_ONBOARDING_IS_SHOWN_OFFLINE = "onboarding_is_shown_offline"
    }
}
