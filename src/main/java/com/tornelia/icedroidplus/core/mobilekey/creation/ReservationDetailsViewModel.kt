/*
 * Drives a reservation details screen. It loads a reservation from the local persister and the
 * SDK, runs mobile check-in, check-out and expedited check-in, and activates a digital key after
 * an optional geofence check. Every result is posted to screenState as an Event, and a
 * MediatorLiveData copies each loaded reservation out of those events into reservationState, which
 * the date and eligibility helpers read. One-off actions live in subscriptions, which each action
 * clears first. The check-in and check-out state observers keep their own disposables and are
 * restarted only when absent or ended. Cached and network loads both pass through the reservation
 * function.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application
import android.location.Location
import android.os.SystemClock
import android.text.format.DateUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.location.IceLocationManager
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState.*
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.tornelia.icedroidplus.core.mobilekey.util.parseHotelTimeZone
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Instant
import org.joda.time.LocalTime
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Every public action takes a reservation id rather than holding one. The check-in and check-out
 * observers are only restarted when absent or ended, so a later call with another id keeps
 * observing the first id until resetScreenState or a dispose stops them.
 */
class ReservationDetailsViewModel(
    application: Application,
    private val reservationPersister: MobileKeyFlowStatePersister,
    private val verificationStatePersister: IdVerificationFlowStatePersister,
    private val logger: Logger
) : AndroidViewModel(application) {

    var startTime: DateTime? = null

    /**
     * Holds the one-off pipelines: key creation, check-in and check-out requests, expedited
     * check-in and loads. Each action method clears it first, so starting one action cancels any
     * still-running one, including a pending network reload. getReservationFromNetwork and
     * getReservationFromCache add to it without clearing.
     */
    private val subscriptions: CompositeDisposable = CompositeDisposable()
    /**
     * Long-lived observer of the SDK check-in task state. It is kept outside subscriptions, so
     * clearing them leaves it running. A null or disposed value means it must be started again. An
     * Rx lambda observer also reports disposed after it has completed or failed.
     */
    private var mobileCheckInSubscription: Disposable? = null
    /**
     * Check-out counterpart of mobileCheckInSubscription, with the same restart rule.
     */
    private var mobileCheckOutSubscription: Disposable? = null

    /**
     * True from the subscription of an expedited check-in request until it ends or is disposed.
     * The reservation function reads it to set isCheckInInProgress, so a reload during the request
     * still shows check-in as running.
     */
    private val expeditedCheckInIsInProgress = MutableLiveData<Boolean>()
    private val _screenState = MutableLiveData<Event<ReservationDetailsScreenState>>()
    /**
     * Sticky progress flag for network loads. It is set when any load asks for progress and
     * cleared only by a successful network result. It is written from the io thread in
     * doOnSubscribe and doOnSuccess.
     */
    private var showReservationLoadProgress = false

    /**
     * Builds the reservation shown on screen. It combines the persisted reservation with whether
     * an expedited check-in was already attempted, then with three one-shot SDK reads: key exists,
     * check-in state and check-out state. Each read takes its first value, or a default of false
     * or NOT_STARTED if the stream ends empty. Expedited check-in is offered only when the hotel
     * allows it, it was not attempted yet and the state is RESERVED or PENDING. If the persister
     * has no reservation, the zipped Maybe is empty and flatMapSingle fails the Single.
     */
    private val reservation: (String) -> Single<Reservation> = { reservationId: String ->
        iceAllatroGlue.getSdk().flatMap { sdk: AllatroMobileSdkWithRx ->
            Maybe.zip(
                reservationPersister.getExpeditedCheckInAttempt(reservationId).toMaybe(),
                reservationPersister.getReservation(reservationId)
            ) { expeditedCheckInAttempted, networkReservation ->
                val allowExpeditedCheckin = networkReservation.hotel.expeditedCheckInAllowed
                    && !expeditedCheckInAttempted
                    && (networkReservation.state == AllatroReservationState.RESERVED
                    || networkReservation.state == AllatroReservationState.PENDING)
                // The recomputed flag goes into the reservation passed on; nothing is written back
                // to the persister here.
                networkReservation.copy(hotel = networkReservation.hotel.copy(expeditedCheckInAllowed = allowExpeditedCheckin))
            }.flatMapSingle { networkReservation ->
                Single.zip(
                    sdk.hasDigitalKey(reservationId).first(false),
                    sdk.observeMobileCheckInState(reservationId).first(TaskState.NOT_STARTED),
                    sdk.observeMobileCheckOutState(reservationId).first(TaskState.NOT_STARTED)
                ) { hasDigitalKey, checkInState, checkOutState ->
                    networkReservation.apply {
                        isKeyCreated = hasDigitalKey
                        // Check-in counts as running while an expedited request is pending, while
                        // the SDK task is in progress, or when the task reports SUCCESS but the
                        // reservation has not reached CHECKED_IN. Example: SUCCESS with state
                        // RESERVED gives true, and SUCCESS with CHECKED_IN gives false. && binds
                        // tighter than ||, so the last pair is one condition.
                        isCheckInInProgress = expeditedCheckInIsInProgress.value == true ||
                                checkInState == TaskState.IN_PROGRESS ||
                                checkInState == TaskState.IN_PROGRESS_FOR_LONG_TIME ||
                                checkInState == TaskState.SUCCESS && networkReservation.state != AllatroReservationState.CHECKED_IN
                        // Same rule for check-out, without an expedited case: SUCCESS counts as
                        // running until the reservation state is CHECKED_OUT.
                        isCheckOutInProgress = checkOutState == TaskState.IN_PROGRESS ||
                                checkOutState == TaskState.IN_PROGRESS_FOR_LONG_TIME ||
                                checkOutState == TaskState.SUCCESS && networkReservation.state != AllatroReservationState.CHECKED_OUT
                    }
                }
            }
        }
    }

    /**
     * Chooses the loaded-state subtype from the reservation state. The three pre-arrival states
     * share ReservedReservationLoaded. Checked-out, archived and canceled all share
     * CheckedOutReservationLoaded, so the screen cannot tell those three apart by subtype alone.
     */
    private val mapReservationOnScreenState =
        SingleTransformer<Reservation, ReservationLoaded> { single: Single<Reservation> ->
            single.map { cachedReservation: Reservation ->
                when (cachedReservation.state) {
                    AllatroReservationState.RESERVED,
                    AllatroReservationState.PRE_CHECKED_IN,
                    AllatroReservationState.PENDING -> ReservedReservationLoaded(cachedReservation)
                    AllatroReservationState.CHECKED_IN -> CheckedInReservationLoaded(cachedReservation)
                    AllatroReservationState.CHECKED_OUT,
                    AllatroReservationState.ARCHIVED,
                    AllatroReservationState.CANCELED -> CheckedOutReservationLoaded(cachedReservation)
                }
            }
        }

    val screenState: LiveData<Event<ReservationDetailsScreenState>> = _screenState
    /**
     * Mirrors the reservation carried by the latest ReservationLoaded event in screenState; other
     * events leave it unchanged. It also picks up the in-progress loaded states emitted by the
     * check-in and check-out observers.
     */
    private val reservationStorage = MediatorLiveData<Reservation>().apply {
        addSource(_screenState) { result: Event<ReservationDetailsScreenState> ->
            val viewState = result.peekContent()
            if (viewState is ReservationLoaded) {
                value = viewState.reservation
            }
        }
        // REMARK: If there are no permanent observers the data won't be propagated.
        observeForever {}
    }
    val reservationState: LiveData<Reservation> = reservationStorage

    /**
     * Read when the reservation lambda and the SDK calls run. It is initialised after that lambda,
     * so the lambda must not be invoked during construction before this line.
     */
    val iceAllatroGlue = IceApp.get(getApplication()).iceAllatroGlue
    var expeditedCheckInWindow: DateTime = IceCalendarManager.getInstance()

    /**
     * Takes the reservation's check-in date in the hotel's time zone and sets the hotel's local
     * check-in time, or midnight if the hotel has none. Example: an instant of 23:30 UTC for a
     * UTC+2 hotel falls on the next day there. A check-in time of 15:00 is 54,000 seconds, or
     * 54,000,000 ms of day, so the result is 15:00 on that next day. Null until reservationState
     * holds a value.
     */
    fun getHotelCheckInDateTime(): DateTime? =
        reservationState.value?.let { curReservation ->
            Instant.ofEpochMilli(curReservation.checkInTime.toEpochMilli())
                .toDateTime(DateTimeZone.forTimeZone(curReservation.parseHotelTimeZone()))
                .withTime(curReservation.hotel.checkInTime?.let { localCheckInTime ->
                    val millisOfDay = TimeUnit.SECONDS.toMillis(localCheckInTime.toSecondOfDay().toLong())
                    LocalTime.fromMillisOfDay(millisOfDay)
                } ?: LocalTime.MIDNIGHT)
        }

    /**
     * True only when today, in the hotel's zone, is the check-in date and the reservation is still
     * RESERVED, PRE_CHECKED_IN or PENDING. A missing reservation gives false.
     */
    fun isDueIn(): Boolean {
        val reservationIsStartingNow: Boolean = getHotelCheckInDateTime()?.let {
            // The current time is converted to the hotel zone before comparing dates, so a guest
            // in another zone is judged by the hotel's calendar.
            IceCalendarManager.getInstance().withZone(it.zone).toLocalDate().isEqual(it.toLocalDate())
        } ?: false
        val reservationCanBeCheckedIn: Boolean = reservationState.value?.let { reservation ->
            reservation.state == AllatroReservationState.RESERVED ||
                    reservation.state == AllatroReservationState.PRE_CHECKED_IN ||
                    reservation.state == AllatroReservationState.PENDING
        } ?: false
        return reservationIsStartingNow && reservationCanBeCheckedIn
    }

    /**
     * Requires the recomputed expeditedCheckInAllowed flag and a current hotel time strictly after
     * the check-in time and before 23:59:59.999 the same day. Elvis binds tighter than &&, so each
     * side defaults to false on its own. Example: with check-in at 15:00, 16:10 gives true and
     * 14:59 gives false.
     */
    fun isExpeditedCheckInAllowedNow() = reservationState.value?.hotel?.expeditedCheckInAllowed ?: false && getHotelCheckInDateTime()?.let { checkInDateTime ->
        val currentDateTime = IceCalendarManager.getInstance().withZone(checkInDateTime.zone)
        currentDateTime.isAfter(checkInDateTime) && currentDateTime.isBefore(checkInDateTime.withTime(23, 59, 59, 999))
    } ?: false

    /**
     * A reservation with a geofence makes createKey require a location fix inside it. Without a
     * loaded reservation this is false.
     */
    fun isKeyActivationGeofenced(): Boolean = reservationState.value?.geofence != null

    /**
     * Resolves the SDK first, then asks it for the key of the given reservation. createKey calls
     * it only after the geofence check passes.
     */
    private fun getDigitalKey(reservationId: String): Single<DigitalKeyWithRx> {
        return iceAllatroGlue.getSdk().flatMap { sdk: AllatroMobileSdkWithRx ->
            sdk.getDigitalKey(reservationId)
        }
    }

    /**
     * Activates the digital key. It stops both state observers and clears pending actions, checks
     * the geofence if the reservation has one, then fetches the key. Any error in the chain,
     * including a missing persisted reservation, leads to a network refresh whose state selects
     * KeyCreationErrorCheckedOut or KeyCreationError.
     */
    fun createKey(reservationId: String) {
        mobileCheckInSubscription?.dispose()
        mobileCheckOutSubscription?.dispose()
        subscriptions.clear()
        reservationPersister.getReservation(reservationId)
            .flatMapSingle { reservation ->
                val isInsideGeofence = reservation.geofence?.let { geofence ->
                    val locationMaxAge = TimeUnit.MINUTES.toNanos(5)
                    // Tries the last known location first. A fix is used only if its accuracy is
                    // below the geofence radius and it is at most five minutes old. Example: with
                    // a 100 m radius, accuracy 30 m and age 2 minutes is accepted, while accuracy
                    // 120 m is discarded and the Maybe completes empty.
                    Maybe.create<Location> { emitter ->
                        val lastKnownLocationRequested = IceLocationManager.getInstance().getLastKnownLocation(
                            getApplication(),
                            object : IceLocationManager.OnLocationRetrievedListener {
                                /**
                                 * Receives requested location
                                 *
                                 * @param location [Location]
                                 */
                                override fun locationRetrieved(location: Location?) {
                                    if (location != null &&
                                        location.accuracy < geofence.radiusM &&
                                        SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos <= locationMaxAge
                                    ) {
                                        emitter.onSuccess(location)
                                    } else {
                                        val elapsedTime = DateUtils.formatElapsedTime(TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()))
                                        Timber.tag("Geofence").d("Discard bad location: $location / $geofence / elapsedTime=$elapsedTime")
                                        emitter.onComplete()
                                    }
                                }
                            })

                        // When the manager reports that no request was made, completing empty
                        // hands over to the fresh-location request below.
                        if (!lastKnownLocationRequested) {
                            emitter.onComplete()
                        }
                    }.switchIfEmpty(Maybe.create { emitter ->
                        val locationListener = object : IceLocationManager.FilteringLocationListener {
                            /**
                             * Receives requested location
                             *
                             * @param location [Location]
                             */
                            override fun locationRetrieved(location: Location?) {
                                if (location != null && filter(location)) {
                                    emitter.onSuccess(location)
                                } else {
                                    emitter.onComplete()
                                }
                            }

                            // Same acceptance rule as the last-known check above; keep both in
                            // step when changing the accuracy or age limits.
                            override fun filter(location: Location?): Boolean {
                                return if (location != null &&
                                    location.accuracy < geofence.radiusM &&
                                    SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos <= locationMaxAge
                                ) {
                                    true
                                } else {
                                    val elapsedTime = DateUtils.formatElapsedTime(TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()))
                                    Timber.tag("Geofence").d("Discard bad location: $location / $geofence / elapsedTime=$elapsedTime")
                                    return false
                                }
                            }
                        }
                        // A fresh fix is requested only when the last known one was missing or
                        // rejected. A rejected or null fix completes empty, and toSingle turns
                        // that into false (outside).
                        val locationRequested = IceLocationManager.getInstance().getLocation(getApplication(), locationListener)

                        if (!locationRequested) {
                            emitter.onComplete()
                        }
                    })
                        .map { location ->
                            Timber.tag("Geofence").d("Hotel: $geofence")
                            Timber.tag("Geofence").d("Guest: $location")
                            // Inside when the distance to the geofence centre is at most its
                            // radius. Example: with a 100 m radius, 80 m gives true and 120 m
                            // gives false.
                            location.distanceTo(geofence.asLocation()) <= geofence.radiusM
                        }
                        .toSingle(false)
                } ?: Single.just(true)
                // The whole location check gets 15 seconds. A timeout or any location error counts
                // as outside rather than failing key creation. Work then moves to the io scheduler
                // before the key request.
                isInsideGeofence
                    .timeout(15, TimeUnit.SECONDS)
                    .onErrorReturnItem(false)
                    .observeOn(Schedulers.io())
                    .flatMap { insideGeofence ->
                        if (insideGeofence) {
                            // Inside the geofence, or with none, the key is fetched. The result
                            // carries the id, the lock flag and the room number, which is an empty
                            // string when unknown.
                            getDigitalKey(reservation.id).map {
                                Event(
                                    KeyWasCreated(reservation.id, reservation.isAssaAbloyLock, reservation.roomNumber ?: "") as ReservationDetailsScreenState
                                )
                            }
                        } else {
                            // Outside the geofence no SDK key call is made.
                            Single.just(Event(KeyCreationErrorOutsideOfProperty as ReservationDetailsScreenState))
                        }
                    }
            }
            .onErrorResumeNext { error ->
                updateAndPersistReservationFromNetwork(reservationId).map {
                    // Reached for any earlier failure, not only key errors. The refreshed state
                    // tells a checked-out stay apart from other failures.
                    if (AllatroReservationState.CHECKED_OUT == it.state)
                        Event(KeyCreationErrorCheckedOut)
                    else
                        Event(KeyCreationError)
                }
            }
            .doOnSubscribe {
                // Runs on the io thread because subscribeOn sits below it, hence postValue rather
                // than setting value.
                reservationPersister.saveShouldHideBreadcrumbs(true)
                _screenState.postValue(Event(ActionIsInProgress))
            }
            .doOnError { error ->
                logger.error("Error during key activation", error)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe({ result ->
                _screenState.value = result
            }, {
                // Only reached when the fallback network refresh itself fails.
                _screenState.value = Event(KeyCreationError)
            }).addTo(subscriptions)
    }

    /**
     * Starts mobile check-in. It clears pending actions but leaves a running check-out observer
     * alone, and makes sure the check-in observer runs so later SDK progress reaches the screen.
     * It then starts check-in with the payment data chosen by the reservation's credit card state.
     * The immediate result is only MobileCheckInIsInitiated or MobileCheckInCreditCardIsNeeded;
     * success arrives through the observer.
     */
    fun requestMobileCheckIn(reservationId: String) {
        subscriptions.clear()

        // The comparison is true for both null and disposed, so a missing or ended observer is
        // started and a live one is kept.
        if (mobileCheckInSubscription?.isDisposed != false) {
            observeMobileCheckInState(reservationId)
        }

        // A missing persisted reservation makes flatMapSingle fail, which ends in
        // MobileCheckInError.
        iceAllatroGlue.getSdk()
            .doOnSubscribe {
                reservationPersister.saveShouldHideBreadcrumbs(true)
                _screenState.postValue(Event(ActionIsInProgress))
            }
            .flatMap { sdk: AllatroMobileSdkWithRx ->
                reservationPersister.getReservation(reservationId)
                    .flatMapSingle { reservation: Reservation ->
                        reservationPersister.getReservationAttachments(reservationId)
                            .flatMap { attachments: AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap ->
                                when (val creditCardState = reservation.creditCardState) {
                                    is CreditCardState.ManualCcEntryIsSet -> {
                                        logger.debug("Starting mobile check in with credit card token")
                                        // A manually entered card is passed as its token, card
                                        // type, first six and last four digits and expiry.
                                        sdk.startMobileCheckIn(
                                            reservation.id,
                                            attachments,
                                            AllatroMobileSdkWithRx.PaymentTypeInformation.CreditCard(
                                                creditCardState.cardToken,
                                                creditCardState.cardType,
                                                creditCardState.first6Digits,
                                                creditCardState.last4Digits,
                                                creditCardState.expirationMonth,
                                                creditCardState.expirationYear
                                            )
                                        ).andThen(Single.just(CheckinStartResult.CheckinStarted))
                                    }

                                    is CreditCardState.CcIsOnFileAndManualEntryAllowed,
                                    is CreditCardState.CcIsOnFileAndManualEntryDenied -> {
                                        logger.debug("Starting mobile check in with credit card (credit card is in PMS)")
                                        // Card on file: the SDK is called without payment data,
                                        // whether or not manual entry is allowed.
                                        sdk.startMobileCheckIn(reservation.id, attachments).andThen(Single.just(CheckinStartResult.CheckinStarted))
                                    }

                                    is CreditCardState.NotRequired -> {
                                        logger.debug("Starting mobile check in")
                                        sdk.startMobileCheckIn(reservation.id, attachments).andThen(Single.just(CheckinStartResult.CheckinStarted))
                                    }

                                    is CreditCardState.CcIsNotOnFileAndManualEntryAllowed,
                                    is CreditCardState.CcIsNotOnFileAndManualEntryDenied -> {
                                        logger.debug("Credit card is needed for check-in but it is not set")
                                        // No SDK call is made; the screen is told a card is
                                        // needed.
                                        Single.just(CheckinStartResult.CreditCardTokenIsNeeded)
                                    }
                                }
                            }
                    }
            }
            .doOnError { error ->
                logger.error("Error during mobile check-in", error)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ checkinResult ->
                when (checkinResult) {
                    CheckinStartResult.CheckinStarted -> _screenState.value = Event(MobileCheckInIsInitiated)
                    CheckinStartResult.CreditCardTokenIsNeeded -> _screenState.value = Event(MobileCheckInCreditCardIsNeeded)
                }
            }, {
                _screenState.value = Event(MobileCheckInError)
            })
            .addTo(subscriptions)
    }

    /**
     * Precondition: isExpeditedCheckInAllowedNow must hold at call time; otherwise
     * ExpeditedCheckInError is posted without clearing pending actions. The window is sent as
     * epoch milliseconds. After the SDK accepts, the attempt is persisted, which makes the
     * reservation function withhold expedited check-in on later loads.
     */
    fun requestExpeditedCheckIn(reservationId: String, checkInWindow: Date, notes: String) {
        val expeditedCheckinAllowed = isExpeditedCheckInAllowedNow()
        if (!expeditedCheckinAllowed) {
            logger.error("Expedited check-in is not allowed now")
            _screenState.value = Event(ExpeditedCheckInError)
            return
        }
        subscriptions.clear()
        iceAllatroGlue.getSdk()
            .flatMap { sdk ->
                sdk.requestExpeditedCheckIn(reservationId, notes, checkInWindow.time)
            }
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .doOnSubscribe {
                // Setting the flag here means any reload during the request marks check-in as
                // running.
                expeditedCheckInIsInProgress.postValue(true)
                reservationPersister.saveShouldHideBreadcrumbs(true)
                _screenState.postValue(Event(ActionIsInProgress))
            }
            .doOnDispose { expeditedCheckInIsInProgress.postValue(false) }
            .flatMapCompletable {
                // Success is posted only once this write completes; a failed write also ends in
                // ExpeditedCheckInError.
                reservationPersister.saveExpeditedCheckInAttempt(reservationId)
            }
            .onTerminateDetach()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The flag is reset on both outcomes. doOnDispose above covers cancellation
                // through subscriptions.clear or onCleared.
                expeditedCheckInIsInProgress.value = false
                _screenState.value = Event(ExpeditedCheckInSuccess)
            }, { error ->
                expeditedCheckInIsInProgress.value = false
                logger.error("Error during expedited check-in", error)
                _screenState.value = Event(ExpeditedCheckInError)
            }).addTo(subscriptions)
    }

    /**
     * Starts mobile check-out. Unlike check-in, it stops the check-in observer first, then makes
     * sure the check-out observer runs. The immediate result is MobileCheckOutIsInitiated;
     * completion arrives through observeMobileCheckOutState.
     */
    fun requestMobileCheckOut(reservationId: String) {
        mobileCheckInSubscription?.dispose()
        subscriptions.clear()

        if (mobileCheckOutSubscription?.isDisposed != false) {
            observeMobileCheckOutState(reservationId)
        }

        iceAllatroGlue.getSdk()
            .doOnSubscribe {
                reservationPersister.saveShouldHideBreadcrumbs(true)
                _screenState.postValue(Event(ActionIsInProgress))
            }
            .flatMap {
                it.startMobileCheckOut(reservationId).andThen(Single.just<ReservationDetailsScreenState>(MobileCheckOutIsInitiated))
            }
            .doOnError { error ->
                logger.error("Error during mobile check-out", error)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe({
                _screenState.value = Event(it)
            }, {
                _screenState.value = Event(MobileCheckOutError)
            }).addTo(subscriptions)
    }

    /**
     * Follows the SDK check-out task for a reservation that can check out and turns each distinct
     * state into a screen state. Nothing is emitted when the persisted reservation is missing or
     * cannot check out. A stream error posts MobileCheckOutError and ends the observer, so the
     * next updateReservation or requestMobileCheckOut starts a new one.
     */
    private fun observeMobileCheckOutState(reservationId: String) {
        mobileCheckOutSubscription?.dispose()
        mobileCheckOutSubscription = iceAllatroGlue.getSdk()
            .flatMapObservable { sdk: AllatroMobileSdkWithRx ->
                reservationPersister.getReservation(reservationId)
                    .filter { it.canCheckOut }
                    .flatMapObservable { reservation: Reservation ->
                        logger.debug("Observing mobile check-out state")
                        // distinctUntilChanged() drops consecutive repeats of a state, so a
                        // repeated SUCCESS does not persist again. Emits nothing if the
                        // reservation cannot check out or is missing.
                        sdk.observeMobileCheckOutState(reservation.id).distinctUntilChanged()
                            .map { checkOutState: TaskState ->
                                logger.info("Got new check-out state $checkOutState")
                                when (checkOutState) {
                                    TaskState.NOT_STARTED -> MobileCheckOutNotStarted
                                    TaskState.IN_PROGRESS, TaskState.IN_PROGRESS_FOR_LONG_TIME -> {
                                        // Directly update the data in UI
                                        reservation.isCheckOutInProgress = true
                                        // The reservation is marked in place and sent as a loaded
                                        // state, which also updates reservationState through
                                        // reservationStorage.
                                        CheckedInReservationLoaded(reservation)
                                    }
                                    TaskState.SUCCESS -> MobileCheckOutSuccess
                                    TaskState.ERROR -> MobileCheckOutError
                                }
                            }
                            .flatMap { screenState ->
                                if (screenState == MobileCheckOutSuccess) {
                                    // On SUCCESS the stored reservation is saved as CHECKED_OUT
                                    // with canCheckOut false before MobileCheckOutSuccess is
                                    // emitted. If the save fails, the observer ends with
                                    // MobileCheckOutError.
                                    reservationPersister.updateReservation(reservation.copy(canCheckOut = false, state = AllatroReservationState.CHECKED_OUT))
                                        .toSingleDefault(screenState).toObservable()
                                } else {
                                    Observable.just(screenState)
                                }
                            }
                    }
            }
            .doOnError { error ->
                logger.error("Error during mobile check-out", error)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe({
                _screenState.value = Event(it)
            }, {
                _screenState.value = Event(MobileCheckOutError)
            })
    }

    /**
     * Check-in mirror of observeMobileCheckOutState. It runs only while the persisted reservation
     * can check in, maps each distinct SDK task state to a screen state, and ends on error with
     * MobileCheckInError.
     */
    private fun observeMobileCheckInState(reservationId: String) {
        mobileCheckInSubscription?.dispose()
        mobileCheckInSubscription = iceAllatroGlue.getSdk()
            .flatMapObservable { sdk: AllatroMobileSdkWithRx ->
                reservationPersister.getReservation(reservationId)
                    .filter { it.canCheckIn }
                    .flatMapObservable { reservation: Reservation ->
                        logger.debug("Observing mobile check-in state")
                        // distinctUntilChanged drops consecutive repeats, so one SUCCESS triggers
                        // one save.
                        sdk.observeMobileCheckInState(reservation.id).distinctUntilChanged()
                            .map { checkInState: TaskState ->
                                logger.info("Got new check-in state $checkInState")
                                when (checkInState) {
                                    TaskState.NOT_STARTED -> MobileCheckInNotStarted
                                    TaskState.IN_PROGRESS, TaskState.IN_PROGRESS_FOR_LONG_TIME -> {
                                        // Directly update the data in UI
                                        reservation.isCheckInInProgress = true
                                        ReservedReservationLoaded(reservation)
                                    }
                                    TaskState.SUCCESS -> MobileCheckInSuccess
                                    TaskState.ERROR -> MobileCheckInError
                                }
                            }
                            .flatMap { screenState ->
                                if (screenState == MobileCheckInSuccess) {
                                    // On SUCCESS the reservation is stored as CHECKED_IN with
                                    // canCheckIn false before MobileCheckInSuccess is posted, so
                                    // later loads see the checked-in state before any network
                                    // refresh.
                                    reservationPersister.updateReservation(reservation.copy(canCheckIn = false, state = AllatroReservationState.CHECKED_IN))
                                        .toSingleDefault(screenState).toObservable()
                                } else {
                                    Observable.just(screenState)
                                }
                            }
                    }
            }
            .doOnError { error ->
                logger.error("Error during mobile check-in", error)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe({
                _screenState.value = Event(it)
            }, {
                _screenState.value = Event(MobileCheckInError)
            })
    }

    /**
     * Restarts the check-in/check-out state observers if needed and reloads the reservation from network.
     *
     * @param reservationId
     */
    fun updateReservation(reservationId: String) {
        // register mobile check-in
        if (mobileCheckInSubscription?.isDisposed != false) {
            observeMobileCheckInState(reservationId)
        }
        // register mobile check-out
        if (mobileCheckOutSubscription?.isDisposed != false) {
            observeMobileCheckOutState(reservationId)
        }
        // Uses the defaults: no cached emission first, and progress is shown.
        getReservationFromNetwork(reservationId)
    }

    /**
     * @param reservationId
     * @param startWithCache emit cached reservation loading before network
     * @param showProgress show or not load progress until reservation will be loaded from network
     */
    fun getReservationFromNetwork(reservationId: String, startWithCache: Boolean = false, showProgress: Boolean = true) {
        // With startWithCache the locally combined reservation is emitted first. Its errors are
        // swallowed so they cannot stop the network load.
        val cacheSource =
            if (startWithCache) reservation(reservationId)
                .compose(mapReservationOnScreenState)
                .toMaybe()
                .onErrorComplete()
            else
                Maybe.empty()
        val networkSource = updateAndPersistReservationFromNetwork(reservationId)
            .compose(mapReservationOnScreenState)
            .doOnSubscribe {
                // The flag is ORed, so it stays set until a network load succeeds. Example: a load
                // with showProgress true fails, and a later load with false still posts progress.
                showReservationLoadProgress = showReservationLoadProgress.or(showProgress)
                if (showReservationLoadProgress) {
                    _screenState.postValue(Event(ActionIsInProgress))
                }
            }
            .doOnSuccess {
                showReservationLoadProgress = false
            }
            .toMaybe()
        // concat runs the network load only after the cache source finishes. A network failure
        // falls back to the cached reservation, so the emitted sequence is the optional cache
        // state, then the network state or the cached fallback.
        val resultSource = Maybe
            .concat(cacheSource, networkSource)
            .doOnError { error ->
                logger.error("Error during reservation forced update", error)
            }
            .onErrorResumeNext(getCachedReservationAndMapToScreenState(reservationId).toFlowable())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe({
                // Posted like the progress above, so a fast network result cannot be handed on
                // before that progress and be covered by it.
                _screenState.postValue(Event(it))
            }, {
                // ErrorSate is shown only when nothing was ever loaded. Otherwise the last
                // reservation stays on screen and the error is just logged.
                if (reservationStorage.value == null) {
                    _screenState.value = Event(ErrorSate)
                }
                logger.error("Error during reservation forced update", it)
            })
        resultSource.addTo(subscriptions)
    }

    /**
     * Gets process states and reservation details from cache.
     *
     * @param reservationId
     */
    fun getReservationFromCache(reservationId: String) {
        // Posts the combined cached reservation. A failure is only logged and leaves the screen
        // state unchanged.
        getCachedReservationAndMapToScreenState(reservationId).subscribe({
            _screenState.value = Event(it)
        }, {
            logger.error("Error during reservation fetch", it)
        }).addTo(subscriptions)
    }

    /**
     * Shared by the cache load and the network fallback; it runs on io and delivers on the main
     * thread.
     */
    private fun getCachedReservationAndMapToScreenState(reservationId: String) = reservation(reservationId)
        .compose(mapReservationOnScreenState)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .onTerminateDetach()

    /**
     * Refreshes a reservation from the SDK. Key status sync, whose errors are ignored, runs
     * alongside fetching and persisting the reservation. Only after both complete is the result
     * read back through the reservation function, so it includes the saved data and live task
     * states. Errors from the fetch or the save fail the Single.
     */
    private fun updateAndPersistReservationFromNetwork(reservationId: String): Single<Reservation> {
        return iceAllatroGlue.getSdk().flatMap { sdk: AllatroMobileSdkWithRx ->
            val syncKeyStatus = sdk.synchronizeKeyStatus(reservationId).onErrorComplete()
            val getReservationFromApi = sdk.getReservationById(reservationId).flatMapCompletable { availableLocalReservation ->
                Completable.mergeArray(
                    reservationPersister.updateReservation(availableLocalReservation),
                    Completable.defer {
                        // Local files are removed once the reservation is past check-in
                        if (availableLocalReservation.state != AllatroReservationState.RESERVED &&
                            availableLocalReservation.state != AllatroReservationState.PRE_CHECKED_IN &&
                            availableLocalReservation.state != AllatroReservationState.PENDING
                        ) {
                            // Deletion errors are ignored so they cannot fail the refresh.
                            verificationStatePersister.deleteReservationFiles(reservationId).onErrorComplete()
                        } else Completable.complete()
                    }
                )
            }
            // mergeArray subscribes to both at once and completes when both have completed; the
            // first error ends it.
            Completable.mergeArray(syncKeyStatus, getReservationFromApi).andThen(reservation(reservationId))
        }
    }

    /**
     * Stops only the two state observers. Pipelines in subscriptions keep running, and screenState
     * keeps its last event. The observers restart on the next updateReservation or check-in or
     * check-out request.
     */
    fun resetScreenState() {
        mobileCheckInSubscription?.dispose()
        mobileCheckOutSubscription?.dispose()
    }

    override fun onCleared() {
        // Disposing, rather than clearing, subscriptions means anything added afterwards is
        // disposed at once.
        subscriptions.dispose()
        mobileCheckInSubscription?.dispose()
        mobileCheckOutSubscription?.dispose()
    }

    /**
     * Everything posted to screenState. Only ReservationLoaded subtypes carry a reservation and
     * feed reservationState; the rest are one-off outcomes or progress.
     */
    sealed class ReservationDetailsScreenState {
        abstract class ReservationLoaded(val reservation: Reservation) : ReservationDetailsScreenState() {
            /**
             * Prints the reservation, so logged states show its data.
             */
            override fun toString(): String {
                return reservation.toString()
            }
        }

        class CheckedInReservationLoaded(reservation: Reservation) : ReservationLoaded(reservation)
        class ReservedReservationLoaded(reservation: Reservation) : ReservationLoaded(reservation)
        class CheckedOutReservationLoaded(reservation: Reservation) : ReservationLoaded(reservation)

        /**
         * Posted only by getReservationFromNetwork, when loading fails and no reservation was ever
         * loaded.
         */
        object ErrorSate : ReservationDetailsScreenState()

        object ActionIsInProgress : ReservationDetailsScreenState()
        object MobileCheckInNotStarted : ReservationDetailsScreenState()
        object MobileCheckInIsInitiated : ReservationDetailsScreenState()
        object MobileCheckInCreditCardIsNeeded : ReservationDetailsScreenState()
        object MobileCheckInError : ReservationDetailsScreenState()
        object ExpeditedCheckInError : ReservationDetailsScreenState()
        object MobileCheckInSuccess : ReservationDetailsScreenState()
        object ExpeditedCheckInSuccess : ReservationDetailsScreenState()
        object MobileCheckOutNotStarted : ReservationDetailsScreenState()
        object MobileCheckOutIsInitiated : ReservationDetailsScreenState()
        object MobileCheckOutError : ReservationDetailsScreenState()
        object MobileCheckOutSuccess : ReservationDetailsScreenState()
        /**
         * roomNumber is empty when the reservation has none.
         */
        data class KeyWasCreated(val reservationId: String, val isAssaAbloy: Boolean, val roomNumber: String) : ReservationDetailsScreenState()
        object KeyCreationError : ReservationDetailsScreenState()
        object KeyCreationErrorCheckedOut : ReservationDetailsScreenState()
        object KeyCreationErrorOutsideOfProperty : ReservationDetailsScreenState()
    }

    /**
     * Immediate outcome of requestMobileCheckIn, mapped on the main thread to
     * MobileCheckInIsInitiated or MobileCheckInCreditCardIsNeeded.
     */
    private sealed class CheckinStartResult {
        object CheckinStarted : CheckinStartResult()
        object CreditCardTokenIsNeeded : CheckinStartResult()
    }
}
