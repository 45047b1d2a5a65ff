/*
 * Drives the mobile key flow: each public method posts a new one-shot Event wrapping a
 * MobileKeyActivityState to the LiveData the activity observes, and some also save a coarser
 * MobileKeyFlowState through the persister so the flow can resume later. startFlow reads the saved
 * state once and maps it to a screen. keyWasCreated looks up a reservation off the main thread
 * before choosing the scanning screen. Rx subscriptions collected here are disposed when the view
 * model is cleared.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.app.Application
import android.app.NotificationManager
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.Event

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class MobileKeyFlowActivityViewModel(
    application: Application,
    private val statePersister: MobileKeyFlowStatePersister,
) : AndroidViewModel(application) {

    /**
     * Only LandingScreen, AuthScreen, LoginScreen and ReservationSelectScreen have a persisted
     * counterpart; the other screens are shown but never saved, so after a restart startFlow
     * returns to the last saved one.
     */
    sealed class MobileKeyActivityState {
        object LandingScreen : MobileKeyActivityState()
        object AuthScreen : MobileKeyActivityState()
        object LoginScreen : MobileKeyActivityState()
        object ReservationSelectScreen : MobileKeyActivityState()
        object ReservationManualImportScreen : MobileKeyActivityState()
        data class AuthDeepLinkScreen(val token: String, val inviteCode: String) :
            MobileKeyActivityState()
        data class ReservationDetailsScreen(val reservationId: String) : MobileKeyActivityState()
        data class KeyScanningScreen(
            val reservationId: String,
            val isAssaAbloy: Boolean,
            val roomNumber: String
        ) : MobileKeyActivityState()
    }

    private val subscriptions = CompositeDisposable()

    private val mutableState = MutableLiveData<Event<MobileKeyActivityState>>()
    val state: LiveData<Event<MobileKeyActivityState>> = mutableState

    fun startFlow() {
        // The when is assigned, so it must cover every MobileKeyFlowState; adding a value to that
        // enum stops compilation here until it is mapped to a screen.
        statePersister.state.subscribe { it ->
            mutableState.value = when(it) {
                MobileKeyFlowStatePersister.MobileKeyFlowState.LANDING ->
                    Event(MobileKeyActivityState.LandingScreen)
                MobileKeyFlowStatePersister.MobileKeyFlowState.ACCOUNT_CREATION ->
                    Event(MobileKeyActivityState.AuthScreen)
                MobileKeyFlowStatePersister.MobileKeyFlowState.LOGIN ->
                    Event(MobileKeyActivityState.LoginScreen)
                MobileKeyFlowStatePersister.MobileKeyFlowState.RESERVATION_SELECT ->
                    Event(MobileKeyActivityState.ReservationSelectScreen)
            }
        }.addTo(subscriptions)
    }

    /**
     * The screen is shown first, then ACCOUNT_CREATION is saved so a later startFlow reopens
     * AuthScreen.
     */
    fun keyCreationAccepted() {
        mutableState.value = Event(MobileKeyActivityState.AuthScreen)
        statePersister.saveState(MobileKeyFlowStatePersister.MobileKeyFlowState.ACCOUNT_CREATION)
    }

    fun authCompleted() {
        mutableState.value = Event(MobileKeyActivityState.ReservationSelectScreen)
        statePersister.saveState(MobileKeyFlowStatePersister.MobileKeyFlowState.RESERVATION_SELECT)
    }

    fun authDeepLink(token: String, inviteCode: String) {
        mutableState.value = Event(
            MobileKeyActivityState.AuthDeepLinkScreen(
                token = token,
                inviteCode = inviteCode
            )
        )
    }

    /**
     * Emits true only while the saved state is RESERVATION_SELECT, as set by authCompleted; after
     * logout saves LOGIN it emits false.
     */
    fun isAuthCompleted(): Single<Boolean> {
        return statePersister.state.map {
            it == MobileKeyFlowStatePersister.MobileKeyFlowState.RESERVATION_SELECT
        }
    }

    /**
     * Saves LOGIN without changing the screen, so only the next startFlow shows LoginScreen.
     */
    fun registrationCompleted() {
        statePersister.saveState(MobileKeyFlowStatePersister.MobileKeyFlowState.LOGIN)
    }

    fun reservationManualImportSelected() {
        mutableState.value = Event(MobileKeyActivityState.ReservationManualImportScreen)
    }

    fun thereIsUpcomingReservation() {
        mutableState.value = Event(MobileKeyActivityState.ReservationSelectScreen)
    }

    fun showReservationSelectionScreen() {
        thereIsUpcomingReservation()
    }

    fun onReservationSelected(reservationId: String) {
        mutableState.value = Event(MobileKeyActivityState.ReservationDetailsScreen(reservationId))
    }

    /**
     * The lookup runs on the io scheduler, but its callbacks run on the main thread, where
     * LiveData.value may be set.
     */
    fun keyWasCreated(reservationId: String) {
        statePersister.getReservation(reservationId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // A reservation with no room number gets an empty string, for example null
                    // becomes "".
                    mutableState.value =
                        Event(
                            MobileKeyActivityState.KeyScanningScreen(
                                reservationId = it.id,
                                isAssaAbloy = it.isAssaAbloyLock,
                                roomNumber = it.roomNumber.orEmpty()
                            )
                        )
                },
                {
                    // On a lookup error, the flow falls back to reservation selection.
                    mutableState.value = Event(MobileKeyActivityState.ReservationSelectScreen)
                },
                {
                    // This callback runs when the lookup completes without a reservation and gives
                    // the same fallback as an error.
                    mutableState.value = Event(MobileKeyActivityState.ReservationSelectScreen)
                }
            )
            .addTo(subscriptions)
    }

    fun shouldHideBreadcrumbs(): Boolean = statePersister.shouldHideBreadcrumbs

    fun logout(logoutListener: AuthenticatedUserActivity.LogoutListener) {
        // The SDK teardown runs on io with errors dropped. It is not added to subscriptions, so
        // onCleared does not cancel it.
        IceApp.get(getApplication<Application>()).iceAllatroGlue.destroySdk()
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .onTerminateDetach()
            .subscribe()

        // All of the app's notifications are cancelled, not only those from this flow.
        val notificationManager = getApplication<Application>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        mutableState.value = Event(MobileKeyActivityState.LoginScreen)
        // Saving LOGIN makes startFlow and isAuthCompleted treat the user as signed out from now
        // on.
        statePersister.saveState(MobileKeyFlowStatePersister.MobileKeyFlowState.LOGIN)

        logoutListener.onLogout()
    }

    override fun onCleared() {
        // Disposes pending reservation lookups and the startFlow read, so their callbacks cannot
        // set state after the view model is gone.
        subscriptions.clear()
    }
}
