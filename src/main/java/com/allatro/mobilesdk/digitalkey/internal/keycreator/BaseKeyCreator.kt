/*
 * Defines the shared flow for creating a digital key for a reservation and leaves the
 * lock-specific steps to subclasses. createKey first runs the vendor SDK initializer, then reuses
 * a stored key if the subclass confirms it is present locally. Otherwise it runs the preparation
 * hook, asks the backend to create a key, polls the subclass's backend sync until it reports
 * success, activates the key and saves it. The key is wrapped by toDigitalKey, and any failure
 * removes the reservation's stored key before the error is passed on.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.api.models.toAllatroKey
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * All key creators must inherit from this base class and implement all required methods.
 */
internal abstract class BaseKeyCreator<T : VendorSdkInitializer>(
    val sdkInitializer: T,
    val logger: Logger,
    private val ioScheduler: Scheduler = Schedulers.io(),
    private val timerScheduler: Scheduler = Schedulers.computation()
) : KeyCreator {

    internal companion object {
        /**
         * With a 5-second delay between attempts, polling calls syncKeyWithBackend at most 12
         * times, which adds up to 55 seconds of waiting before it gives up.
         */
        private const val KEY_POLLING_MAX_ATTEMPTS: Long = 12
        private const val KEY_POLLING_DELAY: Long = 5
    }

    /**
     * Assigned by getInitializer on each createKey call and read when initializerCompletable is
     * subscribed, so they hold the values from the most recent call.
     */
    private lateinit var apiClient: KeyCreatorApiClient
    private lateinit var appInstall: AllatroAppInstall

    // Shared so that concurrent subscribers trigger a single SDK initialization
    private val initializerCompletable: Completable =
        Completable.defer { sdkInitializer.initialize(apiClient, appInstall) }
            .toObservable<Any>()
            .share()
            .ignoreElements()

    /**
     * Gets the type of lock supported by the key creator
     * @return lock type supported by the key creator
     */
    public abstract fun getLockType(): AllatroLockType

    /**
     * Hook that runs only when a new key must be generated; by default it completes immediately.
     */
    open fun prepareKeyGeneration(reservation: AllatroReservation): Completable = Completable.complete()

    abstract fun isKeyAvailableLocally(keyId: String, reservation: AllatroReservation): Single<Boolean>

    abstract fun syncKeyWithBackend(
        keyCreationInfo: AllatroKeyCreationInfo,
        reservation: AllatroReservation
    ): Single<Boolean>

    abstract fun toDigitalKey(allatroKey: AllatroKey, keyManager: KeyManager, reservation: AllatroReservation): DigitalKeyWithRx

    /**
     * On any error in the chain, the stored key for the reservation id is removed and the original
     * error is re-emitted; if the removal also fails, a CompositeException of both errors is
     * emitted instead.
     */
    override fun createKey(
        reservation: AllatroReservation,
        apiClient: KeyCreatorApiClient,
        appInstall: AllatroAppInstall,
        keyManager: KeyManager,
        logger: Logger
    ): Single<DigitalKeyWithRx> {
        logger.info("${getLockType()}: Key creator started key creation for reservationId: ${reservation.id}")
        // switchIfEmpty wraps its work in Single.defer, so preparation and generation are built
        // only when no usable saved key exists.
        return getInitializer(apiClient, appInstall)
            .andThen(getSavedKey(reservation, keyManager))
            .switchIfEmpty(
                Single.defer { prepareKeyGeneration(reservation).andThen(generateKey(reservation, apiClient, appInstall, keyManager)) }
            )
            .map { toDigitalKey(it, keyManager, reservation) }
            .onErrorResumeNext { keyCreationError ->
                keyManager.removeKey(reservation.id)
                    .onErrorResumeNext { Completable.error(CompositeException(keyCreationError, it)) }
                    .andThen(Single.error(keyCreationError))
            }
    }

    /**
     * The fields must be assigned before the returned Completable is subscribed, because the
     * deferred initializer reads them at that point. share only merges subscribers that are active
     * at the same time, so a subscription after completion runs initialize again.
     */
    private fun getInitializer(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable {
        this.apiClient = apiClient
        this.appInstall = appInstall

        return initializerCompletable
    }

    /**
     * Emits the stored key only when the subclass reports it as available locally; a missing key
     * or a false check both complete empty.
     */
    private fun getSavedKey(reservation: AllatroReservation, keyManager: KeyManager): Maybe<AllatroKey> {
        return keyManager.getKey(reservation.id)
            .flatMap { key ->
                isKeyAvailableLocally(key.keyId, reservation)
                    .filter { it }
                    .map { key }
            }
    }

    private fun generateKey(
        reservation: AllatroReservation,
        apiClient: KeyCreatorApiClient,
        appInstall: AllatroAppInstall,
        keyManager: KeyManager
    ): Single<AllatroKey> {
        return apiClient.createKey(
            reservation.id,
            reservation.locationId,
            appInstall
        )
            .doOnSubscribe { logger.info("${getLockType()}: Try to generate new key for reservationId: ${reservation.id}") }
            .flatMap { allatroKeyCreationInfo ->
                val generatedKey = allatroKeyCreationInfo.toAllatroKey()
                // The key is saved locally only after polling succeeds and activation completes,
                // so a failure at either step saves nothing new.
                pollKey(allatroKeyCreationInfo, reservation)
                    .observeOn(ioScheduler)
                    .flatMapCompletable { apiClient.activateKey(allatroKeyCreationInfo) }
                    .doOnComplete { logger.info("${getLockType()}: Key has been activated") }
                    .andThen(keyManager.saveKey(generatedKey))
                    .toSingle { generatedKey }
            }
    }

    private fun pollKey(
        allatroKey: AllatroKeyCreationInfo,
        reservation: AllatroReservation
    ): Single<Boolean> {
        logger.info("${getLockType()}: Start keys list polling")
        // Each completed sync schedules a resubscription after the delay. The first true result
        // ends polling, 12 false results make firstOrError signal NoSuchElementException, and an
        // error from syncKeyWithBackend stops polling at once.
        return syncKeyWithBackend(allatroKey, reservation)
            .repeatWhen { it.delay(KEY_POLLING_DELAY, TimeUnit.SECONDS, timerScheduler) }
            .take(KEY_POLLING_MAX_ATTEMPTS)
            .filter { it }
            .firstOrError()
            .doOnSuccess { logger.info("${getLockType()}: Got a key for reservationId: ${reservation.id}") }
            .doOnError { error ->
                when (error) {
                    is NoSuchElementException -> logger.error("${getLockType()}: Polling of key was finished unsuccessfully - key list is empty")
                    else -> logger.error("${getLockType()}: Error during key polling", error)
                }
            }
    }
}
