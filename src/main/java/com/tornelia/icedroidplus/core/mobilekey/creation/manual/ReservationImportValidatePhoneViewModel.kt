/*
 * Backs a screen where the user enters a last name, a phone number and a validation channel, and
 * asks the digital-key SDK to verify that number. onFieldsUpdated saves the inputs in the
 * SavedStateHandle, and tryToPreFillFields reads them back. When no last name is saved,
 * tryToPreFillFields fetches it from the SDK's user info instead. validatePhoneNumber saves the
 * inputs, normalises the number to E.164 and posts InProgress, then Success or Error, to
 * screenState. Every SDK subscription is added to one CompositeDisposable, which onCleared
 * disposes.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.app.Application
import android.telephony.PhoneNumberUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.Event
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class ReservationImportValidatePhoneViewModel(
    application: Application,
    private val handle: SavedStateHandle,
    private val logger: Logger
) : AndroidViewModel(application) {

    /**
     * Holds every SDK subscription started here until onCleared disposes them together.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Private mutable source; screenState exposes the same data read-only.
     */
    private val _screenState = MutableLiveData<Event<ReservationImportValidatePhoneScreenState>>()
    val screenState: LiveData<Event<ReservationImportValidatePhoneScreenState>> get() = _screenState

    fun tryToPreFillFields() {
        val lastName = handle.get<String?>(STATE_LAST_NAME)
        // Only a non-empty saved last name counts as saved input; null or "" falls through to the
        // SDK lookup.
        if (!lastName.isNullOrEmpty()) {
            // The saved channel is matched by enum name, so a missing or unknown name yields a
            // null channel. let still runs on null, so a prefill state is posted either way.
            AllatroMobileSdkWithRx.PhoneValidationChannel.values()
                .firstOrNull { it.name == handle.get<String?>(STATE_PHONE_VALIDATION_CHANNEL) }.let {
                    _screenState.value = Event(
                        ReservationImportValidatePhoneScreenState.UserInfoLoadedForPreFill(
                            phoneNumber = handle.get<String?>(STATE_PHONE_NUMBER),
                            channel = it,
                            lastName = lastName
                        )
                    )
                }
        } else {
            IceApp
                .get(getApplication())
                .iceAllatroGlue
                .sdk
                .flatMap {
                    it.getUserInfo().map { userInfo ->
                        userInfo.lastName
                    }
                }.onErrorReturn {
                    // A failed SDK or user-info call is logged and replaced by "", so the screen
                    // still gets a prefill with the saved phone and channel.
                    logger.error("Failed to retrieve user info", it)
                    ""
                }.map { lastName ->
                    AllatroMobileSdkWithRx.PhoneValidationChannel.values()
                        .firstOrNull { it.name == handle.get<String?>(STATE_PHONE_VALIDATION_CHANNEL) }
                        .let {
                            ReservationImportValidatePhoneScreenState.UserInfoLoadedForPreFill(
                                phoneNumber = handle.get<String?>(STATE_PHONE_NUMBER),
                                channel = it,
                                lastName = lastName
                            )
                        }
                }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onTerminateDetach()
                .subscribe(
                    {
                        _screenState.value = Event(it)
                    }, {
                        // The cause is reported when one is present; otherwise the throwable
                        // itself is.
                        _screenState.value =
                            Event(ReservationImportValidatePhoneScreenState.Error(it.cause ?: it))
                    }
                ).addTo(subscriptions)
        }
    }

    fun onFieldsUpdated(
        lastName: String? = null,
        channel: AllatroMobileSdkWithRx.PhoneValidationChannel? = null,
        phoneNumber: String? = null
    ) {
        // Arguments default to null, so any omitted argument overwrites its saved value with null.
        handle.set(STATE_LAST_NAME, lastName)
        handle.set(STATE_PHONE_NUMBER, phoneNumber)
        // The channel is saved as its enum name so tryToPreFillFields can match it back against
        // values().
        handle.set(STATE_PHONE_VALIDATION_CHANNEL, channel?.name)
    }

    fun validatePhoneNumber(
        phoneNumber: String,
        channel: AllatroMobileSdkWithRx.PhoneValidationChannel,
        lastName: String,
        locale: Locale
    ) {
        onFieldsUpdated(
            lastName = lastName,
            channel = channel,
            phoneNumber = phoneNumber
        )

        // The stream first emits InProgress, then Success once verification completes, or Error if
        // any step fails.
        IceApp
            .get(getApplication())
            .iceAllatroGlue
            .sdk
            .flatMap {
                // If formatting returns null, the raw input is sent unchanged.
                val e164PhoneNumber = formatNumberToE164(phoneNumber, locale) ?: phoneNumber
                // The completion is turned into a Success that carries the number actually sent,
                // which may differ from the typed one.
                it.verifyPhoneNumber(
                    e164PhoneNumber,
                    channel,
                    locale
                ).toSingleDefault(
                    ReservationImportValidatePhoneScreenState.Success(
                        phoneNumber = e164PhoneNumber,
                        channel = channel,
                        lastName = lastName
                    )
                )
            }.toFlowable()
            .cast(ReservationImportValidatePhoneScreenState::class.java)
            .startWith(ReservationImportValidatePhoneScreenState.InProgress)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onTerminateDetach()
            .subscribe(
                {
                    _screenState.value = Event(it)
                }, {
                    _screenState.value =
                        Event(ReservationImportValidatePhoneScreenState.Error(it.cause ?: it))
                }
            ).addTo(subscriptions)
    }

    // PhoneNumberUtils.formatNumberToE164 can fail if the phone number does not start with a '+'.
    // We will try again by adding the '+' in front of the phone number if the first validate
    // failed.
    fun formatNumberToE164(phoneNumber: String, locale: Locale): String? {
        // The region comes from the locale's country code, for example "US" for Locale.US. Returns
        // null when the retry also fails.
        val formattedPhoneNumber = PhoneNumberUtils.formatNumberToE164(phoneNumber, locale.country)
        return if (formattedPhoneNumber.isNullOrEmpty()) {
            PhoneNumberUtils.formatNumberToE164("+$phoneNumber", locale.country)
        } else {
            formattedPhoneNumber
        }
    }

    /**
     * Disposing stops pending SDK calls from writing to screenState after this ViewModel is
     * cleared.
     */
    override fun onCleared() {
        subscriptions.dispose()
    }

    sealed class ReservationImportValidatePhoneScreenState {
        /**
         * phoneNumber and channel may be null when nothing was saved. lastName may be "" after a
         * failed user-info lookup.
         */
        data class UserInfoLoadedForPreFill(
            val phoneNumber: String?,
            val channel: AllatroMobileSdkWithRx.PhoneValidationChannel?,
            val lastName: String
        ) : ReservationImportValidatePhoneScreenState()

        /**
         * Emitted before a verification result arrives.
         */
        object InProgress : ReservationImportValidatePhoneScreenState()
        /**
         * phoneNumber holds the E.164 form that was verified, not the raw input.
         */
        data class Success(
            val phoneNumber: String,
            val channel: AllatroMobileSdkWithRx.PhoneValidationChannel,
            val lastName: String
        ) : ReservationImportValidatePhoneScreenState()

        /**
         * Carries the underlying cause of a failed call when one exists.
         */
        data class Error(val error: Throwable) : ReservationImportValidatePhoneScreenState()
    }

    companion object {
        /**
         * SavedStateHandle keys, so the entered values can be restored when the screen is
         * recreated.
         */
        private const val STATE_LAST_NAME = "last_name"
        private const val STATE_PHONE_NUMBER = "phone_number"
        private const val STATE_PHONE_VALIDATION_CHANNEL = "phone_validation_channel"
    }
}
