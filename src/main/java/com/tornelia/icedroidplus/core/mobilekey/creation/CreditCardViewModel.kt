/*
 * Loads the payment gateway details for a reservation's hotel into a LiveData that the card form
 * observes, and writes or deletes the card token in the mobile-key persister. The details come
 * through the SDK and the persisted reservation. The fetch is tied to the view model's life
 * through subscriptions, which onCleared disposes; the save and the removal are not tied to it.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.application.MyCheckEnvironment
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.allatro.android.logger.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * The payment card form's data: the payment gateway's token for the reservation's hotel, which the
 * card page uses to tokenise the card, and the card token the page hands back, kept for check-in.
 */
class CreditCardViewModel(
    application: Application,
    private val mobileKeyStatePersister: MobileKeyFlowStatePersister,
    private val logger: Logger
) : AndroidViewModel(application) {

    /** What the card page needs: the gateway's refresh token and public key, and its environment. */
    data class MyCheckTokenInformation(val token: String?, val publicKey: String?, val environment: MyCheckEnvironment)

    private val subscriptions = CompositeDisposable()
    /**
     * This has no value until a fetch succeeds. A failed fetch is only logged, so observers then
     * see nothing.
     */
    private val myCheckToken = MutableLiveData<MyCheckTokenInformation>()
    private val iceAllatroGlue = IceApp.get(application).iceAllatroGlue

    fun listenForMyCheckToken(): LiveData<MyCheckTokenInformation> = myCheckToken

    /**
     * Chains three lookups: the SDK, then the stored reservation for reservationId (an empty Maybe
     * makes toSingle fail), then the refresh token for that reservation's hotel id. The result is
     * zipped with the environment, so both must succeed. The work runs on the IO scheduler and the
     * value is set on the main thread.
     */
    fun fetchPaymentToken(reservationId: String) {
        iceAllatroGlue.sdk.flatMap { sdk ->
            mobileKeyStatePersister.getReservation(reservationId).toSingle()
                .flatMap { reservation -> sdk.getPaymentRefreshToken(reservation.hotel.id) }
        }
            .zipWith(iceAllatroGlue.myCheckEnvironment) { token, environment: MyCheckEnvironment ->
                MyCheckTokenInformation(token.refreshToken, token.publicKey, environment)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ myCheckToken.value = it }, { logger.error("Payment token is not available", it) })
            .addTo(subscriptions)
    }

    fun saveCreditCardToken(
        reservationId: String,
        cardToken: String,
        cardType: String,
        first6Digits: String,
        last4Digits: String,
        expirationMonth: Int,
        expirationYear: Int
    ) {
        mobileKeyStatePersister.saveCreditCardToken(
            reservationId, cardToken, cardType, first6Digits, last4Digits, expirationMonth, expirationYear
        )
            .subscribeOn(Schedulers.io())
            // Not tied to the screen: leaving the form must not cancel the write.
            .subscribe({ logger.debug("Credit card token is saved") }, { logger.error("Credit card token is not saved", it) })
    }

    /**
     * Like the save, this subscription is not added to subscriptions, so it carries on after the
     * view model is cleared.
     */
    fun removeCreditCardToken(reservationId: String) {
        mobileKeyStatePersister.deleteCreditCardToken(reservationId)
            .subscribeOn(Schedulers.io())
            .subscribe({ logger.debug("Credit card token is removed") }, { logger.error("Credit card token is not removed", it) })
    }

    /**
     * Drops a fetch that is still running, so its result never reaches a LiveData that nobody
     * observes.
     */
    override fun onCleared() {
        subscriptions.dispose()
    }
}
