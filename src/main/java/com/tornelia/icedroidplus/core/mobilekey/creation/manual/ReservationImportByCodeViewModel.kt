/*
 * Drives a screen that imports a reservation by confirmation number and last name, and publishes
 * each outcome as an Event-wrapped screen state through one LiveData. The entered values are kept
 * in the SavedStateHandle, which makes them available to later pre-fill calls. tryToPreFillFields
 * either reuses a saved last name or asks the SDK for the user's last name. tryToImportReservation
 * runs the import, checks the reservation state, persists the reservation, and maps it to an
 * active or upcoming result. Both chains run on the IO scheduler, deliver on the main thread, and
 * are held in one CompositeDisposable that onCleared disposes.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByCodeViewModel.ReservationImportScreenState.Error
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByCodeViewModel.ReservationImportScreenState.ReservationImportInProgress
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByCodeViewModel.ReservationImportScreenState.ReservationImportUnsuccessful
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByCodeViewModel.ReservationImportScreenState.ThereIsActiveReservation
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByCodeViewModel.ReservationImportScreenState.ThereIsUpcomingReservation
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportByCodeViewModel.ReservationImportScreenState.UserInfoLoadedForPreFill
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ReservationImportByCodeViewModel(
    application: Application,
    private val handle: SavedStateHandle,
    private val persister: MobileKeyFlowStatePersister,
    private val logger: Logger,
) : AndroidViewModel(application) {

    /**
     * Holds every Rx subscription started here so that onCleared can cancel SDK work still in
     * flight.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Only the read-only LiveData view below is exposed, so states are posted only from inside
     * this class.
     */
    private val mutableReservationImportState = MutableLiveData<Event<ReservationImportScreenState>>()
    val reservationImportState: LiveData<Event<ReservationImportScreenState>>
        get() = mutableReservationImportState

    // region Public API.

    fun tryToPreFillFields() {
        // A non-empty last name stored earlier by onFieldsUpdated is reused as it is; only a null
        // or empty one triggers the SDK user-info lookup.
        val lastName = handle.get<String?>(STATE_LAST_NAME)
        if (lastName.isNullOrEmpty()) {
            // If getting the SDK or the user info fails, the error is logged and replaced by an
            // empty last name, so the screen still gets UserInfoLoadedForPreFill with the saved
            // confirmation number and a blank name.
            subscriptions.add(
                IceApp.get(getApplication()).iceAllatroGlue.sdk
                    .flatMap { mobileKeyWithRx ->
                        mobileKeyWithRx
                            .getUserInfo()
                            .map { userInfo -> userInfo.lastName }
                    }
                    .onErrorReturn { error ->
                        logger.error("Failed to retrieve user info", error)
                        ""
                    }
                    .map { name ->
                        UserInfoLoadedForPreFill(
                            confirmationNumber = handle.get(STATE_CONFIRMATION_NUMBER),
                            lastName = name
                        )
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onTerminateDetach()
                    .subscribe(
                        {
                                fill -> mutableReservationImportState.value = Event(fill)
                        },
                        { error ->
                            mutableReservationImportState.value = Event(
                                Error(error.cause ?: error)
                            )
                        }
                    )
            )
        } else {
            // The state is set immediately on the calling thread, so this call must come from the
            // main thread, because LiveData.value may only be assigned there.
            mutableReservationImportState.value = Event(
                UserInfoLoadedForPreFill(
                    confirmationNumber = handle.get(STATE_CONFIRMATION_NUMBER),
                    lastName = lastName
                )
            )
        }
    }

    /**
     * Both keys are overwritten on every call, so a call with no arguments clears them to null,
     * and the next tryToPreFillFields then falls back to the SDK lookup.
     */
    fun onFieldsUpdated(confirmationNumber: String? = null, lastName: String? = null) {
        handle[STATE_CONFIRMATION_NUMBER] = confirmationNumber
        handle[STATE_LAST_NAME] = lastName
    }

    fun tryToImportReservation(confirmationNumber: String, lastName: String) {
        // The entered values are saved before the import starts, so they stay available for
        // pre-fill even if the import fails.
        onFieldsUpdated(confirmationNumber, lastName)
        // The SDK source is turned into an Observable so that ReservationImportInProgress can be
        // emitted before the single result. Any error in the chain ends it and becomes
        // ReservationImportUnsuccessful, which carries the error's cause if there is one and
        // otherwise the error itself.
        subscriptions.add(
            IceApp.get(getApplication()).iceAllatroGlue.sdk.toObservable()
                .flatMap { sdk ->
                    sdk.tryToImportReservation(confirmationNumber, lastName)
                        .map { result ->
                            when (result) {
                                is AllatroMobileSdkWithRx.ReservationImportResult.Success -> {
                                    // Only Success carries reservation details; the other two
                                    // results become errors.
                                    result.reservationWithDetails
                                }
                                AllatroMobileSdkWithRx.ReservationImportResult.NotFound,
                                AllatroMobileSdkWithRx.ReservationImportResult.LastNameNotMatch -> {
                                    // NotFound and LastNameNotMatch both raise the same exception
                                    // type, and only its message names the result, so the screen
                                    // can tell them apart only by that text.
                                    throw RuntimeException(
                                        "Reservation import is unsuccessful. Import result: $result"
                                    )
                                }
                            }
                        }
                        .flatMap { details ->
                            if (details.state != AllatroReservationState.CHECKED_IN &&
                                details.state != AllatroReservationState.PRE_CHECKED_IN &&
                                details.state != AllatroReservationState.RESERVED
                            ) {
                                // Any state other than CHECKED_IN, PRE_CHECKED_IN or RESERVED
                                // stops the chain here, before persistReservation, so such a
                                // reservation is never stored.
                                throw IllegalStateException(
                                    "Reservations in ${details.state} state can not be imported!"
                                )
                            }
                            // The details are passed on only after the persist Completable
                            // completes; if it fails, the import fails and no success state is
                            // emitted.
                            persister
                                .persistReservation(details)
                                .andThen(Single.just(details))
                        }
                        .map { details ->
                            when (details.state) {
                                // A checked-in reservation is always reported as active, whatever
                                // canCheckIn says.
                                AllatroReservationState.CHECKED_IN -> {
                                    ThereIsActiveReservation(details.id)
                                }
                                // Persisting happens before this state check, so every successful
                                // import in a supported state is stored regardless of which screen
                                // state follows.
                                AllatroReservationState.PRE_CHECKED_IN,
                                AllatroReservationState.RESERVED -> {
                                    // For PRE_CHECKED_IN or RESERVED, canCheckIn decides the
                                    // outcome: true gives an active reservation with its id, and
                                    // false gives the upcoming state, which has no id.
                                    if (details.canCheckIn) {
                                        ThereIsActiveReservation(details.id)
                                    } else {
                                        ThereIsUpcomingReservation
                                    }
                                }
                                else -> {
                                    // Any other state fails the import; the step above rejects it
                                    // before persisting.
                                    throw IllegalStateException(
                                        "Reservations in ${details.state} state can not be imported!"
                                    )
                                }
                            }
                        }
                        .toObservable()
                        .startWith(ReservationImportInProgress)
                }
                .subscribeOn(Schedulers.io()) // SDK calls should be done here.
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .subscribe(
                    { state ->
                        mutableReservationImportState.value = Event(state)
                    },
                    { error ->
                        mutableReservationImportState.value = Event(
                                ReservationImportUnsuccessful(error.cause ?: error)
                        )
                    }
                )
        )
    }

    // endregion Public API.

    override fun onCleared() {
        // Cancels any pre-fill or import still running, so no state is posted after the view model
        // is cleared.
        subscriptions.dispose()
    }

    /**
     * The outcomes the screen reacts to are pre-fill data, import progress, import failure, the
     * two kinds of import success, and Error, which only the pre-fill path emits.
     */
    sealed class ReservationImportScreenState {
        /**
         * lastName is never null here and is empty after a failed lookup; confirmationNumber is
         * null when none was saved.
         */
        data class UserInfoLoadedForPreFill(
            val confirmationNumber: String?,
            val lastName: String
        ) : ReservationImportScreenState()

        object ReservationImportInProgress : ReservationImportScreenState()

        data class ReservationImportUnsuccessful(val error: Throwable) : ReservationImportScreenState()

        object ThereIsUpcomingReservation : ReservationImportScreenState()
        /**
         * Carries the id of the reservation that can be used now.
         */
        data class ThereIsActiveReservation(val reservationId: String) : ReservationImportScreenState()

        data class Error(val error: Throwable) : ReservationImportScreenState()
    }

    /**
     * Keys into the SavedStateHandle that onFieldsUpdated writes and both public flows read.
     */
    companion object {
        private const val STATE_CONFIRMATION_NUMBER = "confirmation_number"
        private const val STATE_LAST_NAME = "last_name"
    }
}
