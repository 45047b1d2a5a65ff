/*
 * Verifies a phone number and then imports reservations by phone number, confirmation number and
 * last name, publishing each outcome as a one-shot Event of a sealed screen state through
 * LiveData. The confirmation number is kept in the SavedStateHandle so that tryToPreFillFields can
 * restore it. validatePhoneNumber clears it before its call, and tryToImportReservation stores it
 * before its call. Both SDK calls get the SDK from the application glue, run on the io scheduler
 * and emit an in-progress state first. They deliver results on the main thread and are held in one
 * CompositeDisposable that onCleared disposes.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class ReservationImportByPhoneViewModel(
    application: Application,
    private val handle: SavedStateHandle,
    private val persister: MobileKeyFlowStatePersister
) : AndroidViewModel(application) {

    sealed class ReservationImportScreenState {
        data class UserInfoLoadedForPreFill(val confirmationNumber: String?) : ReservationImportScreenState()
        object PhoneValidationInProgress : ReservationImportScreenState()
        data class PhoneValidationUnsuccessful(val error: Throwable) : ReservationImportScreenState()
        object ReservationImportInProgress : ReservationImportScreenState()
        data class ReservationImportUnsuccessful(val error: Throwable) : ReservationImportScreenState()
        object ThereIsUpcomingReservation : ReservationImportScreenState()
        object NoReservationsFound : ReservationImportScreenState()
        data class ThereIsActiveReservation(val reservationId: String) : ReservationImportScreenState()
    }

    private val subscriptions = CompositeDisposable()

    /**
     * Each state is wrapped in Event so an observer can treat it as handled once, even when the
     * LiveData redelivers its latest value.
     */
    private val mutableScreenState = MutableLiveData<Event<ReservationImportScreenState>>()
    val screenState: LiveData<Event<ReservationImportScreenState>> = mutableScreenState

    /**
     * Reads the saved confirmation number, which may be null if none was stored or it was cleared
     * by validatePhoneNumber.
     */
    fun tryToPreFillFields() {
        mutableScreenState.value = Event(
            ReservationImportScreenState.UserInfoLoadedForPreFill(
                confirmationNumber = handle.get(STATE_CONFIRMATION_NUMBER)
            )
        )
    }

    fun onFieldsUpdated(confirmationNumber: String?) {
        handle.set(STATE_CONFIRMATION_NUMBER, confirmationNumber)
    }

    fun validatePhoneNumber(
        phoneNumber: String,
        channel: AllatroMobileSdkWithRx.PhoneValidationChannel,
        locale: Locale
    ) {
        // Clears the saved confirmation number, so a later prefill, including the success state
        // below, offers an empty field.
        onFieldsUpdated(confirmationNumber = null)

        IceApp.get(getApplication()).iceAllatroGlue.sdk
            .flatMap {
                // Successful verification yields UserInfoLoadedForPreFill with a null confirmation
                // number, which the cast widens to the sealed type so startWith can prepend
                // PhoneValidationInProgress.
                it.verifyPhoneNumber(phoneNumber, channel, locale)
                    .toSingleDefault(ReservationImportScreenState.UserInfoLoadedForPreFill(confirmationNumber = null))
            }
            .toFlowable()
            .cast(ReservationImportScreenState::class.java)
            .startWith(ReservationImportScreenState.PhoneValidationInProgress)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                {
                    // Receives PhoneValidationInProgress first, then the prefill state on success.
                    mutableScreenState.value = Event(it)
                },
                {
                    // The cause is reported when the error has one, otherwise the error itself.
                    mutableScreenState.value = Event(
                        ReservationImportScreenState.PhoneValidationUnsuccessful(error = it.cause ?: it)
                    )
                }
            )
            .addTo(subscriptions)
    }

    fun tryToImportReservation(
        phoneNumber: String,
        confirmationNumber: String,
        lastName: String
    ) {
        // Stored before the call, so the entered value stays in the saved state whether the import
        // succeeds or fails.
        onFieldsUpdated(confirmationNumber)

        IceApp.get(getApplication()).iceAllatroGlue.sdk
            .flatMap {
                it.tryToImportReservationByPhoneNumber(phoneNumber, confirmationNumber, lastName)
                    .map { importResult ->
                        when (importResult) {
                            is AllatroMobileSdkWithRx.PhoneReservationImportResult.Success -> {
                                // Keeps only reservations whose state is CHECKED_IN,
                                // PRE_CHECKED_IN or RESERVED.
                                importResult.reservationsWithDetails
                                    .filter { it.state in ACCEPTED_RESERVATION_STATES }
                            }
                            AllatroMobileSdkWithRx.PhoneReservationImportResult.IllegalArguments -> {
                                // The exception thrown here ends the chain in the error branch, so
                                // the screen gets ReservationImportUnsuccessful carrying this
                                // exception, since it has no cause.
                                throw RuntimeException("Reservation import is unsuccessful. Import result: $importResult")
                            }
                        }
                    }
                    .flatMap {
                        // An empty list skips persistence and later maps to NoReservationsFound.
                        if (it.isEmpty()) {
                            Single.just(it)
                        } else {
                            // The filtered reservations are persisted before a state is chosen,
                            // and a persistence failure reaches the error branch instead of a
                            // result.
                            persister.persistReservations(it).andThen(Single.just(it))
                        }
                    }
                    .map { reservations ->
                        // check for active reservation first, then for upcoming reservation
                        when (
                            val best = reservations.find { it.state == AllatroReservationState.CHECKED_IN }
                                ?: reservations.firstOrNull()
                        ) {
                            // Reached only when the filtered list is empty.
                            null -> ReservationImportScreenState.NoReservationsFound
                            else -> {
                                // For example, [RESERVED with canCheckIn false, CHECKED_IN] picks
                                // the CHECKED_IN entry and gives ThereIsActiveReservation with its
                                // id. [RESERVED with canCheckIn false] alone gives
                                // ThereIsUpcomingReservation.
                                when (best.state) {
                                    AllatroReservationState.CHECKED_IN -> {
                                        ReservationImportScreenState.ThereIsActiveReservation(best.id)
                                    }
                                    AllatroReservationState.PRE_CHECKED_IN, AllatroReservationState.RESERVED -> {
                                        // A pre-checked-in or reserved reservation that can
                                        // already check in is treated as active.
                                        if (best.canCheckIn) {
                                            ReservationImportScreenState.ThereIsActiveReservation(best.id)
                                        } else {
                                            ReservationImportScreenState.ThereIsUpcomingReservation
                                        }
                                    }
                                    else -> ReservationImportScreenState.NoReservationsFound
                                }
                            }
                        }
                    }
            }
            .toFlowable()
            .startWith(ReservationImportScreenState.ReservationImportInProgress)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                {
                    // Receives ReservationImportInProgress first, then one result state.
                    mutableScreenState.value = Event(it)
                },
                {
                    // The cause is reported when the error has one, otherwise the error itself.
                    mutableScreenState.value = Event(
                        ReservationImportScreenState.ReservationImportUnsuccessful(error = it.cause ?: it)
                    )
                }
            )
            .addTo(subscriptions)
    }

    override fun onCleared() {
        // Disposing cancels any SDK call still running, so no state is posted after the ViewModel
        // is cleared.
        subscriptions.dispose()
    }

    companion object {
        /**
         * Key under which the confirmation number is saved in the SavedStateHandle.
         */
        private const val STATE_CONFIRMATION_NUMBER = "phone_confirmation_number"

        private val ACCEPTED_RESERVATION_STATES = setOf(
            AllatroReservationState.CHECKED_IN,
            AllatroReservationState.PRE_CHECKED_IN,
            AllatroReservationState.RESERVED
        )
    }
}
