/*
 * Drives a reservation-picking screen through two LiveData streams: one carries the reservation
 * list and the other carries screen-state events. observeReservationsList reads stored
 * reservations and fetches from the SDK (syncing each key status) only when storage is empty, then
 * follows the persister's ongoing updates. loadRemoteReservations runs the same fetch, sync and
 * replace path on demand, writing through the persister rather than to the list LiveData. Both
 * pipelines work on the io scheduler and deliver state on the main thread.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.application.IceAllatroGlue
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.tornelia.icedroidplus.core.mobilekey.util.fetchKeyStatusForReservations
import com.allatro.android.logger.Logger
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class ReservationSelectViewModel constructor(application: Application,
                                             private val persister: MobileKeyFlowStatePersister,
                                             private val logger: Logger) : AndroidViewModel(application) {

    /**
     * Resolved from the application on every access rather than cached, so each pipeline reads
     * whatever glue the app currently holds.
     */
    private val iceAllatroGlue: IceAllatroGlue get() = IceApp.get(getApplication<Application>()).iceAllatroGlue

    /**
     * Kept apart from subscriptions so a repeat call to observeReservationsList can dispose the
     * previous observation before starting another.
     */
    private var localReservationsSubscription: Disposable? = null

    /**
     * Collects every forced refresh started by loadRemoteReservations; they are disposed together
     * only in onCleared.
     */
    private val subscriptions = CompositeDisposable()

    private val reservationsLiveData = MutableLiveData<List<Reservation>>()

    private val mutableReservationSelectState = MutableLiveData<Event<ReservationSelectScreenState>>()

    fun getReservationSelectState(): LiveData<Event<ReservationSelectScreenState>> {
        return mutableReservationSelectState
    }

    fun loadRemoteReservations() {
        // Each per-reservation key-status sync swallows its own error, so one failed sync blocks
        // neither the others nor the replaceReservations write; only SDK, list-fetch or write
        // failures reach the error callback.
        iceAllatroGlue.sdk.flatMapCompletable { sdk ->
            sdk.getActiveReservationsList().flatMapCompletable { reservations ->
                Completable.mergeArray(*reservations.map { sdk.synchronizeKeyStatus(it.id).onErrorComplete() }.toTypedArray())
                    .andThen(persister.replaceReservations(reservations))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Emitted at subscription, before any network work starts.
                mutableReservationSelectState.postValue(Event(ReservationSelectScreenState.LoadingReservationList))
            }
            .subscribe({
                logger.debug("Force refresh reservations list")
            }, { error ->
                logger.error("Error during reservation fetch", error)
                // The cause is preferred when present, so a wrapper around an IOException is
                // reported as ReservationsLoadError(IOException).
                mutableReservationSelectState.value = Event(ReservationSelectScreenState.ReservationsLoadError(error.cause
                    ?: error))
            })
            .addTo(subscriptions)
    }

    fun observeReservationsList(): LiveData<List<Reservation>> {
        // Disposing first means a second call restarts the pipeline instead of leaving two that
        // both write to the same LiveData.
        localReservationsSubscription?.dispose()
        localReservationsSubscription = persister.getAllReservations()
            .flatMapMaybe {
                // Nothing stored yet: fetch from the SDK and let the persister emit the result
                if (it.isEmpty()) {
                    // On success the Completable becomes an empty Maybe, so nothing is emitted
                    // here; on failure the error is logged and dropped, letting the stream move on
                    // to observing storage instead of failing.
                    iceAllatroGlue.sdk
                        .flatMapMaybe { sdk ->
                            sdk.getActiveReservationsList()
                                .flatMapCompletable { reservations ->
                                    Completable.mergeArray(*reservations.map { sdk.synchronizeKeyStatus(it.id).onErrorComplete() }.toTypedArray())
                                        .andThen(persister.replaceReservations(reservations))
                                }
                                .toMaybe<List<Reservation>>()
                        }
                        .doOnError { error ->
                            logger.error("Error during reservation fetch", error)
                        }
                        .onErrorComplete()
                } else {
                    // A non-empty stored list becomes the first emission with no network call.
                    Maybe.just(it)
                }
            }
            .toFlowable()
            .concatWith(persister.observeAllReservations())
            .concatMapSingle {
                // concatMapSingle handles lists one at a time in order, so a slow key-status
                // lookup cannot let an older list overtake a newer one.
                Single.just(it).compose(fetchKeyStatusForReservations(iceAllatroGlue))
            }
            .map {
                // postValue is needed because this map runs on the io scheduler, before observeOn.
                reservationsLiveData.postValue(it)
                when {
                    // An empty list maps to ReservationListEmpty and a list of one or more items
                    // to ReservationListLoaded.
                    it.isEmpty() -> ReservationSelectScreenState.ReservationListEmpty
                    else -> ReservationSelectScreenState.ReservationListLoaded
                } as ReservationSelectScreenState
            }
            .cast(ReservationSelectScreenState::class.java)
            .startWith(ReservationSelectScreenState.LoadingReservationList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // This callback runs on the main thread, so value can be set directly.
                mutableReservationSelectState.value = Event(it)
            }, { error ->
                logger.error("Error during reservation fetch", error)
                // An error terminates this observation, so updates resume only after
                // observeReservationsList is called again.
                mutableReservationSelectState.value = Event(ReservationSelectScreenState.ReservationsLoadError(error.cause
                    ?: error))
            })

        // The same LiveData instance is returned on every call.
        return reservationsLiveData
    }

    /**
     * Disposing both kinds of subscription stops callbacks from writing to the LiveData after the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        localReservationsSubscription?.dispose()
        subscriptions.dispose()
    }

    sealed class ReservationSelectScreenState {
        object LoadingReservationList : ReservationSelectScreenState()

        object ReservationListLoaded : ReservationSelectScreenState()

        object ReservationListEmpty : ReservationSelectScreenState()

        data class ReservationsLoadError(val error: Throwable) : ReservationSelectScreenState()
    }
}
