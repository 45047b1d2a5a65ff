/*
 * Runs two backend ID checks off the main thread and reports their outcome to the UI. Each check
 * delivers its answer on the main thread. It stores the pass or fail answer in result and then
 * emits a VerificationResult event. If the call fails, it emits a VerificationError event instead,
 * so observers should read result only after a VerificationResult event. The screen state is
 * separate and changes only when the caller invokes inProgress, success or fail, and onCleared
 * disposes all pending calls.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.Event
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.IdVerificationBackend
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.DocumentParseResult
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.Status
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.ValidationImageProcessResult
import com.allatro.android.logger.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class IdVerificationResultViewModel(
    application: Application,
    private val logger: Logger
) : AndroidViewModel(application) {

    private val subscriptions = CompositeDisposable()
    /**
     * Stays false until a check succeeds; a failed call does not touch it, so it keeps whatever
     * value the previous check set.
     */
    var result = false
        private set

    /**
     * Taken from the application-wide IceApp glue when the ViewModel is created rather than passed
     * in, so both checks share that one backend.
     */
    private val idVerificationBackend: IdVerificationBackend =
        IceApp.get(application).iceAllatroGlue.idVerificationBackend

    private val _state = MutableLiveData<IdVerificationResultState>()
    private val _event = MutableLiveData<Event<IdVerificationBackendResult>>()

    val state: LiveData<IdVerificationResultState>
        get() = _state

    val event: LiveData<Event<IdVerificationBackendResult>>
        get() = _event

    fun inProgress() {
        _state.value = IdVerificationResultState.RESULT_IN_PROGRESS
    }

    fun success() {
        _state.value = IdVerificationResultState.RESULT_SUCCESS
    }

    fun fail() {
        _state.value = IdVerificationResultState.RESULT_FAIL
    }

    /**
     * Clearing disposes every pending call, so no callback writes to LiveData after the ViewModel
     * is gone.
     */
    override fun onCleared() {
        subscriptions.clear()
    }

    /**
     * The upload and request run on an IO thread, and the results are observed on the main thread.
     */
    fun checkLastNameAcuant(reservationId: String, documentInstanceId: String) {
        // doOnError sits after observeOn, so the error event is set on the main thread, just
        // before the error callback logs the failure.
        val dispose =
            idVerificationBackend.checkLastNameAcuant(reservationId, documentInstanceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { _event.value = Event(IdVerificationBackendResult.VerificationError) }
                .subscribe({ validationProcessResult: DocumentParseResult ->
                    logger.info("ID Verification - Backend Validation - $validationProcessResult")
                    // True only for Status.EVERYTHING_OK. Any other status counts as a failed
                    // check but is still delivered as a VerificationResult, not a
                    // VerificationError.
                    result = validationProcessResult.result == Status.EVERYTHING_OK
                    // Posted after result is assigned, so an observer reacting to this event
                    // already sees the new verdict.
                    _event.value = Event(IdVerificationBackendResult.VerificationResult)
                }, { error ->
                    logger.error("ID Verification failure", error)
                })
        // Kept so onCleared can dispose the call if the ViewModel is cleared before it finishes.
        subscriptions.add(dispose)
    }

    /**
     * Same flow as checkLastNameAcuant, but the verdict is the valid flag of the selfie match
     * response.
     */
    fun matchSelfieWithDocument(reservationId: String, capturedSelfieImagePath: String) {
        val dispose =
            idVerificationBackend.matchSelfieWithDocument(reservationId, capturedSelfieImagePath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { _event.value = Event(IdVerificationBackendResult.VerificationError) }
                .subscribe({ validationProcessResult: ValidationImageProcessResult ->
                    logger.info("ID Verification - Backend Validation - $validationProcessResult")
                    result = validationProcessResult.valid
                    _event.value = Event(IdVerificationBackendResult.VerificationResult)
                }, { error ->
                    logger.error("ID Verification failure", error)
                })
        subscriptions.add(dispose)
    }

    /**
     * Only inProgress, success and fail in this class set it; neither backend callback changes it.
     */
    enum class IdVerificationResultState {
        RESULT_IN_PROGRESS,
        RESULT_SUCCESS,
        RESULT_FAIL
    }

    /**
     * Neither case carries data; after VerificationResult the verdict is read from result.
     */
    sealed class IdVerificationBackendResult {
        object VerificationResult : IdVerificationBackendResult()
        object VerificationError : IdVerificationBackendResult()
    }
}
