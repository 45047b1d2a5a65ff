/*
 * Runs the unlock screen as a state machine over the flags resumed, halted and closing. Every scan
 * stream and timer is added to one CompositeDisposable, so clearing it stops them all at once.
 * resume and a retry start a scan only while the screen is resumed and not halted. pause clears
 * the streams but keeps halted and closing, so the next resume continues from where the flags
 * leave off. The key Single is cached, so only the first subscription loads it and later scans
 * reuse its outcome.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Loads the reservation's digital key once, then scans with it while the screen is shown: the lock of the
 * room only when other locks are to be ignored, else any lock the key opens. Scanning pauses after
 * [SCANNING_SECONDS] without an opened lock (the timeout screen asks to scan again), and ends on success
 * (the screen closes a moment later) or on a revoked key. A lock that did not open shows the error screen
 * for a moment while scanning goes on. The countdown runs on the main thread.
 */
class DigitalKeyFragmentViewModelImpl(
    private val reservationId: String,
    private val isAssaAbloy: Boolean,
    private val roomNumber: String,
    private val isCommonArea: Boolean,
    private val shouldIgnoreOtherLocks: Boolean,
    sdk: Single<AllatroMobileSdkWithRx>,
    private val logger: Logger
) : ViewModel(), DigitalKeyFragmentViewModel {

    private val currentView = MutableLiveData<DigitalKeyFragmentModel>()
    private val scanning = CompositeDisposable()
    /**
     * cache() runs the SDK lookup once; later scans replay its outcome, a failure included.
     */
    private val digitalKey = sdk.flatMap { it.getDigitalKey(reservationId) }.cache()
    /**
     * Reset only by a retry. A pause at 12 followed by resume continues, showing 11 after the next
     * second.
     */
    private var secondsRemaining = SCANNING_SECONDS
    private var resumed = false

    /** Scanning is over until the guest asks again (timeout) or for good (success, revoked key). */
    private var halted = false

    /** The lock opened and the success screen waits to close. */
    private var closing = false

    override fun getCurrentView(): LiveData<DigitalKeyFragmentModel> = currentView

    override fun resume() {
        resumed = true
        // A success screen interrupted by a pause gets a fresh close timer on resume instead of a
        // new scan.
        if (closing) closeLater() else if (!halted) startScanning()
    }

    override fun pause() {
        resumed = false
        // Stops the scan and every pending timer, but leaves halted and closing for resume to
        // read.
        scanning.clear()
    }

    override fun unsubscribe() = scanning.clear()

    override fun onScanningRetryResult(retry: Boolean) {
        if (!retry) {
            currentView.value = StopScanning
            return
        }
        halted = false
        // The countdown restarts at full length. If the screen is paused, the scan waits for
        // resume.
        secondsRemaining = SCANNING_SECONDS
        if (resumed) startScanning()
    }

    /**
     * dispose, unlike clear, also makes any later add dispose its argument at once, so nothing
     * starts after the view model is cleared.
     */
    override fun onCleared() = scanning.dispose()

    private fun unlocking(isKeyLoading: Boolean) = UnlockingModel(isAssaAbloy, roomNumber, isCommonArea, isKeyLoading)

    private fun startScanning() {
        // Drops any earlier scan and timers, so two scan streams never run together.
        scanning.clear()
        currentView.value = unlocking(isKeyLoading = true)
        // The key loads on io, and the screen update and countdown start run on the main thread.
        // The scan is subscribed on io, and results return on the main thread, so every
        // currentView.value in this chain is set there.
        scanning.add(digitalKey
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                currentView.value = unlocking(isKeyLoading = false)
                // The countdown starts only once the key has loaded, so loading time is not taken
                // from the scanning window.
                startCountdown()
            }
            .observeOn(Schedulers.io())
            .flatMapObservable { if (shouldIgnoreOtherLocks) it.startScanningAtLocation(roomNumber) else it.startScanning() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onUnlockResult) {
                // Reached when the key cannot load or the scan stream fails. Halting keeps resume
                // from scanning again; only onScanningRetryResult(true) clears halted.
                logger.error("Digital key of reservation $reservationId cannot be used", it)
                halt()
                currentView.value = UnlockErrorModel(isAssaAbloy)
            })
    }

    private fun startCountdown() {
        // each second a new timer on the main thread, so the ticks follow its clock
        scanning.add(Observable.timer(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).repeat().subscribe {
            // From 30, the first tick shows 29. The 30th tick reaches 0 and shows the timeout
            // screen instead of a 0.
            secondsRemaining--
            if (secondsRemaining > 0) {
                currentView.value = UnlockTimerStatus(secondsRemaining)
            } else {
                halt()
                currentView.value = ScanningTimeoutDialog
            }
        })
    }

    private fun onUnlockResult(result: UnlockResult) {
        logger.info("Digital key of reservation $reservationId: $result")
        when (result) {
            UnlockResult.UNLOCK_SUCCESS -> {
                MobileKeyEventHandler.getInstance().onKeyUse()
                // Ends the scan and countdown. closing then makes a resume before the close timer
                // fires schedule a new close instead of scanning.
                halt()
                closing = true
                currentView.value = UnlockSuccessModel
                closeLater()
            }
            UnlockResult.UNLOCK_FAIL -> {
                currentView.value = UnlockErrorModel(isAssaAbloy)
                // The scan stays subscribed. The timer sits in scanning, so a success, timeout or
                // pause within these seconds cancels the switch back.
                later(RESULT_SCREEN_SECONDS) { currentView.value = unlocking(isKeyLoading = false) }
            }
            UnlockResult.UNLOCK_FAIL_KEY_REVOKED -> {
                // Halted like a success but without closing, so the dialog stays and resume does
                // not scan again.
                halt()
                currentView.value = KeyExpiredDialog
            }
        }
    }

    private fun halt() {
        halted = true
        scanning.clear()
    }

    private fun closeLater() = later(RESULT_SCREEN_SECONDS) {
        // Reset before StopScanning, so a later resume does not schedule a second close.
        closing = false
        currentView.value = StopScanning
    }

    private fun later(seconds: Long, action: () -> Unit) {
        // Timers tick on the main thread and live in scanning, so pause, halt and onCleared cancel
        // them.
        scanning.add(Observable.timer(seconds, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe { action() })
    }

    private companion object {
        const val SCANNING_SECONDS = 30
        /**
         * How long the success and error screens stay before the next state.
         */
        const val RESULT_SCREEN_SECONDS = 3L
    }
}
