package com.allatro.mobilesdk.digitalkey.listeners

import android.content.Context

import com.allatro.android.logger.Logger
import com.allatro.api.v1.ticket.TicketDetailsResponse
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.api.Folio
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.api.AllatroUser
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.api.UserMessagesGroup
import com.allatro.mobilesdk.digitalkey.internal.AllatroMobileSdkWithListenersImpl
import com.allatro.mobilesdk.digitalkey.internal.di.DaggerAllatroSdkBuilderComponent
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkBuilderModule
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import retrofit.RetrofitError

/**
 * Callback version of the SDK. Each operation reports its result through exactly one of the
 * callbacks it is given: a Consumer for a value, a Runnable for completion, or a Consumer carrying
 * an error. Key operations report errors as the enums below, while the other operations pass the
 * raw Throwable.
 */
interface AllatroMobileSdkWithListeners {
    /**
     * Failure kinds reported by getDigitalKey.
     */
    enum class KeyCreationError {
        NETWORK_ERROR,
        INTERNAL_ERROR,
        NOT_SUPPORTED_KEY_TYPE
    }

    /**
     * Failure kinds reported by build. There is no key-type case here, because SDK creation only
     * tells network failures apart from everything else.
     */
    enum class AllatroSdkCreationError {
        NETWORK_ERROR,
        INTERNAL_ERROR
    }

    /**
     * Failure kinds reported by synchronizeKeyStatus. Only network failure can be expressed.
     */
    enum class KeyStatusUpdateError {
        NETWORK_ERROR
    }

    /**
     * Check if key for [reservationId] already exists.
     */
    fun hasDigitalKey(reservationId: String, onHasDigitalKeyResult: Consumer<Boolean>)

    /**
     * Returns the key for reservationId through onSuccess, or one KeyCreationError through
     * onError. NOT_SUPPORTED_KEY_TYPE is a separate case from network and internal failures.
     */
    fun getDigitalKey(reservationId: String, onSuccess: Consumer<DigitalKeyWithListeners>, onError: Consumer<KeyCreationError>)

    /**
     * Remove key for [reservationId].
     */
    fun removeDigitalKey(reservationId: String, onKeyRemoved: Runnable)

    /**
     * Check with server if key is still actual.
     */
    fun synchronizeKeyStatus(reservationId: String, onSuccess: Runnable, onError: Consumer<KeyStatusUpdateError>)

    /**
     * Get a currently active reservations that user have.
     */
    fun getActiveReservationsList(onSuccess: Consumer<List<AllatroReservationWithDetails>>, onError: Consumer<Throwable>)

    /**
     * Get detailed information about reservation identified by [reservationId].
     */
    fun getReservationById(reservationId: String, onSuccess: Consumer<AllatroReservationWithDetails?>, onError: Consumer<Throwable>)

    /**
     * Try to import a reservation given its confirmation number and the guest's last name.
     */
    fun tryToImportReservation(
        confirmationNumber: String,
        lastName: String,
        onSuccess: Consumer<AllatroMobileSdkWithRx.ReservationImportResult>,
        onError: Consumer<Throwable>
    )

    /**
     * Try to import a reservation given a loyalty rewards number and the guest's last name.
     */
    fun tryToImportReservationByLoyaltyNumber(
        loyaltyNumber: String,
        lastName: String,
        onSuccess: Consumer<AllatroMobileSdkWithRx.LoyaltyReservationImportResult>,
        onError: Consumer<Throwable>
    )

    /**
     * Try to import a reservation given a phone number, its verification code and the guest's last name.
     */
    fun tryToImportReservationByPhoneNumber(
        phone: String,
        verificationCode: String,
        lastName: String,
        onSuccess: Consumer<AllatroMobileSdkWithRx.PhoneReservationImportResult>,
        onError: Consumer<Throwable>
    )

    /**
     * Get a payment refresh token for [affiliateId].
     */
    fun getPaymentRefreshToken(
        affiliateId: String,
        onSuccess: Consumer<AllatroMobileSdkWithRx.PaymentRefreshToken>,
        onError: Consumer<Throwable>
    )

    /**
     * Marks a message as dismissed or not dismissed.
     */
    fun markMessageDismissed(reservationId: String, messageId: String, isDismissed: Boolean, onSuccess: Runnable, onError: Consumer<Throwable>)

    /**
     * Marks a message as read or unread.
     */
    fun markMessageRead(reservationId: String, messageId: String, isRead: Boolean, onSuccess: Runnable, onError: Consumer<Throwable>)

    /**
     * Get the message groups for the reservation.
     */
    fun getMessagesForReservation(reservationId: String, onSuccess: Consumer<List<UserMessagesGroup>>, onError: Consumer<Throwable>)

    /**
     * Get an invoice for a reservation.
     */
    fun getFolio(reservationId: String, onSuccess: Consumer<Folio?>, onError: Consumer<Throwable>)

    /**
     * Provides the most recently checked-in reservation
     */
    fun getMostRecentCheckedInReservation(onSuccess: Consumer<AllatroReservationWithDetails?>, onError: Consumer<Throwable>)

    /**
     * Get information about currently logged guest
     */
    fun getUserInfo(onSuccess: Consumer<AllatroUser>, onError: Consumer<Throwable>)

    /**
     * Provide fcm token for push notifications.
     */
    fun updateFcmToken(fcmToken: String, onSuccess: Runnable, onError: Consumer<Throwable>)

    /**
     * Trigger mobile check-in.
     */
    fun startMobileCheckIn(
        reservationId: String,
        attachments: AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap = AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap.EMPTY,
        paymentTypeInformation: AllatroMobileSdkWithRx.PaymentTypeInformation = AllatroMobileSdkWithRx.PaymentTypeInformation.None,
        onCheckInStarted: Runnable,
        onError: Consumer<Throwable>
    )

    /**
     * Trigger mobile check-out.
     */
    fun startMobileCheckOut(reservationId: String, onCheckInStarted: Runnable, onError: Consumer<Throwable>)

    /**
     * Trigger expedited check-in.
     */
    fun requestExpeditedCheckIn(reservationId: String, notes: String, timeOfCheckIn: Long, onSuccess: Consumer<TicketDetailsResponse>, onError: Consumer<Throwable>)

    /**
     * Observe the state of mobile check-in operation.
     */
    fun observeMobileCheckInState(reservationId: String, onStateUpdate: Consumer<TaskState>, onError: Consumer<Throwable>)

    /**
     * Observe the state of mobile check-out operation.
     */
    fun observeMobileCheckOutState(reservationId: String, onStateUpdate: Consumer<TaskState>, onError: Consumer<Throwable>)

    /**
     * Sends a requested folio (invoice) to the designated email address
     */
    fun emailFolio(reservationId: String, email: String, onSuccess: Consumer<TicketDetailsResponse>, onError: Consumer<Throwable>)

    /**
     * Initiate phone number verification for a [phone].
     */
    fun verifyPhoneNumber(
        phone: String,
        channel: AllatroMobileSdkWithRx.PhoneValidationChannel,
        locale: Locale,
        onSuccess: Runnable,
        onError: Consumer<Throwable>
    )

    /**
     * Get current app installation identifier
     */
    fun getAppInstall(onSuccess: Consumer<String>, onError: Consumer<Throwable>)

    /**
     * Perform a cleanup of keys and data.
     */
    fun destroy(onSuccess: Runnable, onError: Consumer<Throwable>)

    /**
     * Factory for the listener-based SDK. The instance is only available through onSuccess,
     * wrapped in AllatroMobileSdkWithListenersImpl, so nothing should be called on the SDK before
     * that callback fires. applicationId goes both to the builder module and to buildSdk, and
     * fcmToken defaults to an empty string when none is given. Because build is marked
     * JvmOverloads and logger comes after the defaulted parameters, Java callers get overloads
     * that drop trailing defaults only, which means logger must still be passed.
     */
    companion object {
        /**
         * Build the SDK instance asynchronously.
         *
         * Wait until [Consumer.accept] of [onSuccess] is called.
         */
        @JvmStatic
        @JvmOverloads
        fun build(
            context: Context,
            apiEnvironment: ApiEnvironment,
            tokenProvider: AllatroSdkCredentialsProvider,
            applicationId: String,
            keyCreatorFabrics: List<KeyCreatorFactory>,
            onSuccess: Consumer<AllatroMobileSdkWithListeners>,
            onError: Consumer<AllatroSdkCreationError>,
            debugModeIsEnabled: Boolean = false,
            fcmToken: String = "",
            uploadLogsToIntelity: Boolean = true,
            logger: Logger
        ) {
            // Runs the build chain on the io scheduler and calls back on the Android main thread,
            // so both callbacks run on the UI thread. The subscription handle is never kept, so a
            // build already started can't be cancelled and always ends in exactly one of the
            // callbacks.
            DaggerAllatroSdkBuilderComponent.builder()
                .allatroSdkBuilderModule(
                    AllatroSdkBuilderModule(
                        context,
                        tokenProvider,
                        apiEnvironment,
                        applicationId,
                        debugModeIsEnabled,
                        uploadLogsToIntelity,
                        logger
                    )
                )
                .build()
                .sdkBuilder()
                .buildSdk(fcmToken, applicationId, keyCreatorFabrics)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onSuccess.accept(AllatroMobileSdkWithListenersImpl(it)) },
                    {
                        // Any RetrofitError, whatever its kind, is reported as NETWORK_ERROR.
                        // Every other failure, including errors raised while building the
                        // dependency graph or key creators, becomes INTERNAL_ERROR, and the
                        // original throwable is not passed on.
                        onError.accept(
                            when (it) {
                                is RetrofitError -> AllatroMobileSdkWithListeners.AllatroSdkCreationError.NETWORK_ERROR
                                else -> AllatroMobileSdkWithListeners.AllatroSdkCreationError.INTERNAL_ERROR
                            }
                        )
                    }
                )
        }
    }
}
