/*
 * Loads a stored reservation together with its folio, and sends the folio by email, exposing both
 * operations as one combined screen state. Each operation writes Event-wrapped results into its
 * own MutableLiveData, and a MediatorLiveData merges the latest value of each into
 * ReservationFolioScreenState. Folio loads and email requests live in separate disposable
 * containers, so a reload cancels only earlier loads. Both containers are disposed in onCleared.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.tornelia.icedroidplus.core.mobilekey.util.parseHotelTimeZone
import com.tornelia.icedroidplus.core.mobilekey.util.toJavaDate
import com.allatro.mobilesdk.digitalkey.api.BillItem
import com.allatro.mobilesdk.digitalkey.api.MoneyAmount

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.TimeZone

class ReservationFolioViewModel(
    application: Application,
    private val persister: MobileKeyFlowStatePersister
) : AndroidViewModel(application) {

    private val subscriptions = CompositeDisposable()
    /**
     * Kept apart from subscriptions so reloadFolio can clear it without cancelling an email
     * request in flight.
     */
    private val folioSubscriptions = CompositeDisposable()
    private val reservationFolioState = MutableLiveData<Event<FolioLoadResult>>()
    private val emailFolioScreenState = MutableLiveData<Event<EmailFolioResult>>()
    val screenState = MediatorLiveData<ReservationFolioScreenState>()
    private val iceAllatroGlue = IceApp.get(getApplication()).iceAllatroGlue

    data class ReservationFolioScreenState(
        val folioLoadResult: Event<FolioLoadResult>? = null,
        val emailFolioResult: Event<EmailFolioResult>? = null
    ) {
        /**
         * True while either the folio load or the email request reports loading; a missing result
         * counts as not loading.
         */
        val isLoading: Boolean
            get() {
                return (folioLoadResult?.peekContent()?.isLoading ?: false)
                        || (emailFolioResult?.peekContent()?.isLoading ?: false)
            }
    }

    data class FolioLoadResult(
        val reservation: Reservation? = null,
        val folio: SectionedFolio? = null,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    data class EmailFolioResult(
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    data class SectionedFolio(
        val sections: List<FolioSection>,
        val currentBalance: MoneyAmount,
    )

    data class FolioSection(
        val billItems: List<BillItem>,
        val date: Date
    )

    init {
        /**
         * Each source rebuilds the state and copies the other field from the current value, so the
         * first update leaves the other field null.
         */
        screenState.addSource(reservationFolioState) {
            screenState.value = ReservationFolioScreenState(it, screenState.value?.emailFolioResult)
        }
        screenState.addSource(emailFolioScreenState) {
            screenState.value = ReservationFolioScreenState(screenState.value?.folioLoadResult, it)
        }
    }

    fun reloadFolio(reservationId: String) {
        // Clearing drops every pending folio load held here, leaving any emailFolio request alone, so
        // only the latest folio load can write state; clear() keeps the container usable, unlike
        // dispose().
        folioSubscriptions.clear()
        persister.getReservation(reservationId)
            .toSingle()
            .flatMap { reservation ->
                iceAllatroGlue.sdk
                    .flatMap { sdk ->
                        sdk.getFolio(reservationId)
                            .toSingle()
                            .map { folio ->
                                val timeZone = reservation.parseHotelTimeZone()
                                // Section dates are converted in the hotel's time zone, taken from
                                // the reservation.
                                val billItems = splitBillItemsByDate(folio.billItems, timeZone)
                                reservation to SectionedFolio(billItems, folio.currentBalance)
                            }
                    }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // While marking the load as in progress, keeps the previous reservation, folio and
                // error, so the screen can still show earlier data during a reload.
                val reservation = reservationFolioState.value?.peekContent()?.reservation
                val folio = reservationFolioState.value?.peekContent()?.folio
                val error = reservationFolioState.value?.peekContent()?.error
                reservationFolioState.value = Event(FolioLoadResult(reservation, folio, true, error))
            }
            .onTerminateDetach()
            .subscribe(
                { reservationWithFolio ->
                    reservationFolioState.value = Event(
                        FolioLoadResult(
                            reservation = reservationWithFolio.first,
                            folio = reservationWithFolio.second
                        )
                    )
                },
                { error ->
                    val reservation = reservationFolioState.value?.peekContent()?.reservation
                    // On failure the last loaded reservation and folio are kept, and isLoading
                    // reverts to false alongside the new error.
                    val folio = reservationFolioState.value?.peekContent()?.folio
                    reservationFolioState.value = Event(FolioLoadResult(
                        reservation = reservation,
                        folio = folio,
                        error = error
                    ))
                }
            )
            .addTo(folioSubscriptions)
    }

    // Sorts bill items by date and groups consecutive items sharing a date into one section.
    private fun splitBillItemsByDate(
        billItems: List<BillItem>,
        hotelTimeZone: TimeZone
    ): List<FolioSection> {

        // Returning early also guards sorted.first(), which would throw on an empty list.
        if (billItems.isEmpty()) return emptyList()
        val sections = mutableListOf<FolioSection>()
        // Sorting makes equal dates adjacent, so one pass can group them; grouping compares the
        // raw BillItem dates before any time-zone conversion.
        val sorted = billItems.sortedBy { it.date }
        var currentDate = sorted.first().date
        var currentList = mutableListOf<BillItem>()
        // The section is added while its list is still empty; later items reach it through the
        // shared currentList reference.
        sections.add(FolioSection(currentList, currentDate.toJavaDate(hotelTimeZone)))
        // The first item matches currentDate, so it lands in the initial section. For example,
        // dates A, A, B give sections A with two items and B with one.
        sorted.forEach {
            if (it.date == currentDate) {
                currentList.add(it)
            } else {
                currentDate = it.date
                currentList = mutableListOf(it)
                sections.add(FolioSection(currentList, currentDate.toJavaDate(hotelTimeZone)))
            }
        }

        return sections
    }

    /**
     * Earlier email requests are not cleared, so overlapping calls all write to
     * emailFolioScreenState, and the last one to finish wins.
     */
    fun emailFolio(reservationId: String, email: String) {
        iceAllatroGlue.sdk
            .flatMap { sdk ->
                sdk.emailFolio(reservationId, email)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Each new request replaces any earlier email result with a plain loading state,
                // dropping a previous error.
                emailFolioScreenState.value = Event(EmailFolioResult(isLoading = true))
            }
            .onTerminateDetach()
            .subscribe { _, error ->
                if (error != null) {
                    emailFolioScreenState.value = Event(EmailFolioResult(error = error))
                } else {
                    // Success emits an empty result: not loading and no error.
                    emailFolioScreenState.value = Event(EmailFolioResult())
                }
            }
            .addTo(subscriptions)
    }

    override fun onCleared() {
        // After disposal, no pending request can write to either LiveData.
        subscriptions.dispose()
        folioSubscriptions.dispose()
    }
}
