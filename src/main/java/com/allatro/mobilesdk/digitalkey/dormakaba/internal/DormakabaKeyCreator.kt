/*
 * Plugs the Dormakaba lock type into BaseKeyCreator's key lifecycle. Key checks are delegated to
 * the SDK wrapper, and a blacklist date is kept for each reservation. Before key generation it
 * fetches the reservation's key creation dates and stores the latest one in the blacklist key
 * manager. On destroy it shuts down the vendor SDK initializer and then clears every stored date.
 * Each key it builds is a DormakabaDigitalKey bound to the reservation's external reservation id.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.keycreator.VendorSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class DormakabaKeyCreator(
    private val blacklistKeyManager: DormakabaBlacklistKeyManager,
    sdkInitializer: VendorSdkInitializer,
    private val dormakabaSdkWrapper: DormakabaSdkWrapper,
    logger: Logger,
    ioScheduler: Scheduler = Schedulers.io(),
    timerScheduler: Scheduler = Schedulers.computation()
) : BaseKeyCreator<VendorSdkInitializer>(sdkInitializer, logger, ioScheduler, timerScheduler) {

    override fun toDigitalKey(
        allatroKey: AllatroKey,
        keyManager: KeyManager,
        reservation: AllatroReservation
    ): DigitalKeyWithRx {
        return DormakabaDigitalKey(
            allatroKey = allatroKey,
            externalReservationId = reservation.externalReservationId,
            dormakabaSdkWrapper = dormakabaSdkWrapper,
            keyManager = keyManager,
            logger = logger
        )
    }

    override fun getLockType() = AllatroLockType.DORMAKABA

    /**
     * The keyId argument is ignored. The lookup goes only by external reservation id, with the
     * wrapper flag set to false, while syncKeyWithBackend makes the same call with true.
     */
    override fun isKeyAvailableLocally(
        keyId: String,
        reservation: AllatroReservation
    ): Single<Boolean> {
        return dormakabaSdkWrapper
            .isThereKeyForReservation(reservation.externalReservationId, false)
    }

    /**
     * keyCreationInfo is not used. The result comes entirely from the wrapper's check with the
     * flag set to true.
     */
    override fun syncKeyWithBackend(
        keyCreationInfo: AllatroKeyCreationInfo,
        reservation: AllatroReservation
    ): Single<Boolean> {
        return dormakabaSdkWrapper
            .isThereKeyForReservation(reservation.externalReservationId, true)
    }

    override fun prepareKeyGeneration(reservation: AllatroReservation): Completable {
        return updateBlacklist(reservation, dormakabaSdkWrapper, logger)
    }

    /**
     * andThen clears the blacklist dates only after the initializer's destroy completes. If
     * destroy errors, the stored dates are kept and the error is returned.
     */
    override fun destroy(): Completable {
        return sdkInitializer
            .destroy()
            .andThen(blacklistKeyManager.removeAllKeyDates())
    }

    private fun updateBlacklist(
        reservation: AllatroReservation,
        dormakabaSdkWrapper: DormakabaSdkWrapper,
        logger: Logger
    ): Completable {
        // An error from the date lookup becomes the returned Completable's error, so
        // prepareKeyGeneration fails with it.
        return dormakabaSdkWrapper.getKeyCreationDates(reservation.externalReservationId)
            .doOnSuccess {
                logger.info("New blackList. Reservation: ${reservation.externalReservationId}," +
                    " keys creation dates: $it")
            }
            .flatMapCompletable {
                // With no creation dates nothing is saved, and any date already stored for the
                // reservation stays as it is. For example, dates d2, d1, d3 sort to d1, d2, d3, so
                // d3 is saved.
                if (it.isEmpty()) {
                    Completable.complete()
                } else {
                    // The most recent key creation date becomes the blacklist date
                    val blacklistedDate = it.sorted().last()
                    blacklistKeyManager.saveBlacklistKeyDate(reservation.externalReservationId, blacklistedDate)
                }
            }
    }
}
