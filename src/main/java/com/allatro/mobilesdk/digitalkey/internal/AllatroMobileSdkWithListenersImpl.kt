/*
 * Adapts a reactive SDK to a callback API: each method forwards its arguments to the matching call
 * on the wrapped rxSdk, does the subscription work on ioScheduler, and delivers the result to the
 * caller's Consumer or Runnable on the Android main thread. The only shared state is the two
 * constructor values; no method keeps or returns the subscription, so results reach the caller
 * only through the callbacks. Most methods pass values and throwables through unchanged. The key
 * calls turn failures into fixed error codes or a false result, and destroy skips both scheduler
 * hops.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.api.UserMessagesGroup
import com.allatro.mobilesdk.digitalkey.listeners.Consumer
import com.allatro.mobilesdk.digitalkey.listeners.DigitalKeyWithListeners
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.KeyCreationError
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.KeyStatusUpdateError
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PaymentRefreshToken
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PaymentTypeInformation
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneValidationChannel
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ReservationImportResult

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers.mainThread
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import retrofit.RetrofitError

/**
 * Wraps an AllatroMobileSdkWithRx and implements the listener interface on top of it. Any
 * Scheduler can be passed in place of the Schedulers.io() default, and every method except destroy
 * subscribes on it.
 */
class AllatroMobileSdkWithListenersImpl constructor(
        private val rxSdk: AllatroMobileSdkWithRx,
        private val ioScheduler: Scheduler = Schedulers.io()
) : AllatroMobileSdkWithListeners {


    /**
     * Each emitted key is wrapped in a DigitalKeyWithListenersImpl, so the caller gets a
     * listener-style key rather than the reactive one. Failures are reduced to a KeyCreationError
     * code, and the original throwable is not passed on.
     */
    override fun getDigitalKey(
            reservationId: String,
            onSuccess: Consumer<DigitalKeyWithListeners>,
            onError: Consumer<KeyCreationError>) {
        // subscribeOn moves the rxSdk work onto ioScheduler, and observeOn(mainThread()) moves
        // both callbacks back to the main looper. Without the observeOn, the listeners would run
        // on a background thread. The same two-step chain is repeated in each method below except
        // destroy.
        rxSdk.getDigitalKey(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({
                    onSuccess.accept(DigitalKeyWithListenersImpl(it))
                }, {
                    // The branches are checked in order. For example, a RetrofitError becomes
                    // NETWORK_ERROR, a NotSupportedKeyType becomes NOT_SUPPORTED_KEY_TYPE, and any
                    // other throwable, such as an IllegalStateException, becomes INTERNAL_ERROR.
                    onError.accept(
                            when (it) {
                                is RetrofitError -> KeyCreationError.NETWORK_ERROR
                                is NotSupportedKeyType -> KeyCreationError.NOT_SUPPORTED_KEY_TYPE
                                else -> KeyCreationError.INTERNAL_ERROR
                            }
                    )
                })
    }

    override fun removeDigitalKey(reservationId: String, onKeyRemoved: Runnable) {
        // Only a success handler is given here, so onKeyRemoved runs on the main thread when
        // removal signals success, and the caller is offered no error callback.
        rxSdk.removeDigitalKey(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe { onKeyRemoved.run() }
    }

    override fun hasDigitalKey(reservationId: String, onHasDigitalKeyResult: Consumer<Boolean>) {
        // Unlike removeDigitalKey, a failure still reaches the listener: it is told that no usable
        // key is present.
        rxSdk.hasDigitalKey(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ hasKey ->
                    onHasDigitalKeyResult.accept(hasKey)
                }, {
                    // The throwable is ignored, so for the caller a failed lookup and a missing
                    // key both arrive as false.
                    onHasDigitalKeyResult.accept(false)
                })
    }

    /**
     * There is no success value. onSuccess runs once the status sync signals completion.
     */
    override fun synchronizeKeyStatus(reservationId: String,
                                      onSuccess: Runnable,
                                      onError: Consumer<KeyStatusUpdateError>) {
        rxSdk.synchronizeKeyStatus(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({
                    onSuccess.run()
                }, {
                    // Every failure is reported as NETWORK_ERROR whatever its actual type, so a
                    // non-network throwable is also labelled that way.
                    onError.accept(KeyStatusUpdateError.NETWORK_ERROR)
                })
    }

    override fun getAppInstall(
            onSuccess: Consumer<String>,
            onError: Consumer<Throwable>) {
        // The install id string is handed to onSuccess exactly as rxSdk emits it, and errors reach
        // onError unchanged.
        rxSdk.getAppInstall()
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ appInstallId ->
                    onSuccess.accept(appInstallId)
                }, {
                    onError.accept(it)
                })
    }

    override fun updateFcmToken(
            fcmToken: String,
            onSuccess: Runnable,
            onError: Consumer<Throwable>) {
        // The token goes to rxSdk as given. onSuccess carries no value and only signals that the
        // update finished.
        rxSdk.updateFcmToken(fcmToken)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({
                    onSuccess.run()
                }, {
                    onError.accept(it)
                })
    }

    override fun getUserInfo(
            onSuccess: Consumer<AllatroUser>,
            onError: Consumer<Throwable>) {
        // The AllatroUser emitted by rxSdk is passed straight to onSuccess on the main thread.
        rxSdk.getUserInfo()
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ user ->
                    onSuccess.accept(user)
                }, {
                    onError.accept(it)
                })
    }

    override fun getActiveReservationsList(
            onSuccess: Consumer<List<AllatroReservationWithDetails>>,
            onError: Consumer<Throwable>) {
        // The list is forwarded as emitted, so an empty list still arrives through onSuccess
        // rather than onError.
        rxSdk.getActiveReservationsList()
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ reservationsList ->
                    onSuccess.accept(reservationsList)
                }, {
                    onError.accept(it)
                })
    }

    override fun getMostRecentCheckedInReservation(onSuccess: Consumer<AllatroReservationWithDetails?>,
                                                   onError: Consumer<Throwable>) {
        // This subscribe takes three handlers: a value, an error and completion. The completion
        // handler calls onSuccess(null), which is how an empty result reaches the caller, and the
        // Consumer is declared nullable to allow it.
        rxSdk.getMostRecentCheckedInReservation()
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ reservation ->
                    onSuccess.accept(reservation)
                }, {
                    onError.accept(it)
                }, {
                    onSuccess.accept(null)
                })
    }

    override fun getReservationById(reservationId: String,
                                    onSuccess: Consumer<AllatroReservationWithDetails?>,
                                    onError: Consumer<Throwable>) {
        // This follows the same three-handler pattern as getMostRecentCheckedInReservation. A null
        // passed to onSuccess stands for completion without a reservation, not for a failure.
        rxSdk.getReservationById(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ reservation ->
                    onSuccess.accept(reservation)
                }, {
                    onError.accept(it)
                }, {
                    onSuccess.accept(null)
                })
    }

    override fun tryToImportReservation(confirmationNumber: String,
                                        lastName: String,
                                        onSuccess: Consumer<ReservationImportResult>,
                                        onError: Consumer<Throwable>) {
        // The confirmation number and last name are passed through unchanged. Whatever
        // ReservationImportResult rxSdk emits is handed to onSuccess without inspection.
        rxSdk.tryToImportReservation(confirmationNumber, lastName)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ reservation ->
                    onSuccess.accept(reservation)
                }, {
                    onError.accept(it)
                })
    }

    override fun tryToImportReservationByLoyaltyNumber(loyaltyNumber: String,
                                                       lastName: String,
                                                       onSuccess: Consumer<LoyaltyReservationImportResult>,
                                                       onError: Consumer<Throwable>) {
        // This mirrors tryToImportReservation, but takes a loyalty number and delivers a
        // LoyaltyReservationImportResult.
        rxSdk.tryToImportReservationByLoyaltyNumber(loyaltyNumber, lastName)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ result ->
                    onSuccess.accept(result)
                }, {
                    onError.accept(it)
                })
    }

    override fun verifyPhoneNumber(phone: String,
                                   channel: PhoneValidationChannel,
                                   locale: Locale,
                                   onSuccess: Runnable,
                                   onError: Consumer<Throwable>) {
        // The phone, channel and locale go to rxSdk untouched. onSuccess carries no value and runs
        // when the request signals completion.
        rxSdk.verifyPhoneNumber(phone, channel, locale)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({
                    onSuccess.run()
                }, {
                    onError.accept(it)
                })
    }

    override fun tryToImportReservationByPhoneNumber(phone: String,
                                                     verificationCode: String,
                                                     lastName: String,
                                                     onSuccess: Consumer<PhoneReservationImportResult>,
                                                     onError: Consumer<Throwable>) {
        // The verification code is passed through as a plain string. The
        // PhoneReservationImportResult is forwarded unchanged.
        rxSdk.tryToImportReservationByPhoneNumber(phone, verificationCode, lastName)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ result ->
                    onSuccess.accept(result)
                }, {
                    onError.accept(it)
                })
    }

    override fun getFolio(reservationId: String,
                          onSuccess: Consumer<Folio?>,
                          onError: Consumer<Throwable>) {
        // As with the reservation lookups, the completion handler turns an empty result into
        // onSuccess(null), so a null Folio is not an error.
        rxSdk.getFolio(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ folio ->
                    onSuccess.accept(folio)
                }, {
                    onError.accept(it)
                }, {
                    onSuccess.accept(null)
                })
    }

    override fun emailFolio(reservationId: String,
                            email: String,
                            onSuccess: Consumer<TicketDetailsResponse>,
                            onError: Consumer<Throwable>) {
        // The TicketDetailsResponse that rxSdk emits for the email request is handed to onSuccess
        // as is.
        rxSdk.emailFolio(reservationId, email)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ response ->
                    onSuccess.accept(response)
                }, {
                    onError.accept(it)
                })
    }

    override fun requestExpeditedCheckIn(reservationId: String,
                                         notes: String,
                                         timeOfCheckIn: Long,
                                         onSuccess: Consumer<TicketDetailsResponse>,
                                         onError: Consumer<Throwable>) {
        // timeOfCheckIn is passed through as a raw Long with no conversion, so its unit and
        // meaning are whatever rxSdk expects.
        rxSdk.requestExpeditedCheckIn(reservationId, notes, timeOfCheckIn)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ response ->
                    onSuccess.accept(response)
                }, {
                    onError.accept(it)
                })
    }

    override fun startMobileCheckIn(reservationId: String,
                                    attachments: CheckInRequestAttachmentsMap,
                                    paymentTypeInformation: PaymentTypeInformation,
                                    onCheckInStarted: Runnable,
                                    onError: Consumer<Throwable>) {
        // onCheckInStarted runs on the main thread when the start request signals success. It
        // receives no data about the check-in itself.
        rxSdk.startMobileCheckIn(reservationId, attachments, paymentTypeInformation)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({
                    onCheckInStarted.run()
                }, {
                    onError.accept(it)
                })
    }

    override fun getPaymentRefreshToken(affiliateId: String,
                                        onSuccess: Consumer<PaymentRefreshToken>,
                                        onError: Consumer<Throwable>) {
        // The affiliate id is forwarded unchanged, and the PaymentRefreshToken emitted by rxSdk
        // goes straight to onSuccess.
        rxSdk.getPaymentRefreshToken(affiliateId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ token ->
                    onSuccess.accept(token)
                }, {
                    onError.accept(it)
                })
    }

    override fun observeMobileCheckInState(reservationId: String,
                                           onStateUpdate: Consumer<TaskState>,
                                           onError: Consumer<Throwable>) {
        // onStateUpdate runs once for each TaskState emitted, each time on the main thread. No
        // completion handler is given, so the end of the stream is not reported to the caller.
        rxSdk.observeMobileCheckInState(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ state ->
                    onStateUpdate.accept(state)
                }, {
                    onError.accept(it)
                })
    }

    override fun startMobileCheckOut(reservationId: String,
                                     onCheckInStarted: Runnable,
                                     onError: Consumer<Throwable>) {
        // The Runnable keeps the name onCheckInStarted but runs when the check-out start signals
        // success.
        rxSdk.startMobileCheckOut(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({
                    onCheckInStarted.run()
                }, {
                    onError.accept(it)
                })
    }

    override fun observeMobileCheckOutState(
            reservationId: String,
            onStateUpdate: Consumer<TaskState>,
            onError: Consumer<Throwable>) {
        // This works like observeMobileCheckInState: onStateUpdate runs once per TaskState, and
        // the end of the stream is not reported.
        rxSdk.observeMobileCheckOutState(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ state ->
                    onStateUpdate.accept(state)
                }, {
                    onError.accept(it)
                })
    }

    override fun getMessagesForReservation(reservationId: String,
                                           onSuccess: Consumer<List<UserMessagesGroup>>,
                                           onError: Consumer<Throwable>) {
        // The message groups are forwarded as emitted, so an empty list still reaches onSuccess.
        rxSdk.getMessagesForReservation(reservationId)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({ messages ->
                    onSuccess.accept(messages)
                }, {
                    onError.accept(it)
                })
    }

    override fun markMessageDismissed(reservationId: String,
                                      messageId: String,
                                      isDismissed: Boolean,
                                      onSuccess: Runnable,
                                      onError: Consumer<Throwable>) {
        // The isDismissed flag is passed through, so the same call can either set or clear the
        // dismissed mark.
        rxSdk.markMessageDismissed(reservationId, messageId, isDismissed)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({
                    onSuccess.run()
                }, {
                    onError.accept(it)
                })
    }

    override fun markMessageRead(reservationId: String,
                                 messageId: String,
                                 isRead: Boolean,
                                 onSuccess: Runnable,
                                 onError: Consumer<Throwable>) {
        // The isRead flag is passed through, so this call can mark a message read or unread.
        rxSdk.markMessageRead(reservationId, messageId, isRead)
                .subscribeOn(ioScheduler)
                .observeOn(mainThread())
                .subscribe({
                    onSuccess.run()
                }, {
                    onError.accept(it)
                })
    }

    override fun destroy(onSuccess: Runnable,
                         onError: Consumer<Throwable>) {
        // Unlike every other method, destroy sets neither subscribeOn nor observeOn, and
        // ioScheduler is not used. Its callbacks therefore run on whatever thread the destroy
        // source signals on, not necessarily the main thread.
        rxSdk.destroy().subscribe({
            onSuccess.run()
        }, {
            onError.accept(it)
        })
    }
}
