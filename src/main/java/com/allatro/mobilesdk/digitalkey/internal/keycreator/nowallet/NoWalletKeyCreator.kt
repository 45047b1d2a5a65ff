/*
 * Adapts a NoWalletSdkWrapper to the BaseKeyCreator contract for keys whose material is kept
 * through the wrapper rather than a wallet. Presence checks and backend sync delegate straight to
 * the wrapper. Each digital key it builds shares that same wrapper together with the caller's
 * KeyManager. Teardown completes at once.
 */
package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.keycreator.NoOpSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.keycreator.VendorSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class NoWalletKeyCreator(
    private val sdkWrapper: NoWalletSdkWrapper,
    private val lockType: AllatroLockType,
    logger: Logger,
    ioScheduler: Scheduler = Schedulers.io(),
    timerScheduler: Scheduler = Schedulers.computation()
) : BaseKeyCreator<VendorSdkInitializer>(NoOpSdkInitializer(), logger, ioScheduler, timerScheduler) {

    override fun getLockType() = lockType

    override fun isKeyAvailableLocally(keyId: String, reservation: AllatroReservation): Single<Boolean> {
        // Only the reservation id is taken from the reservation; it is paired with keyId to form
        // the key the wrapper looks up.
        val allatroKey = AllatroKey(keyId, reservation.id)

        return sdkWrapper.isThereKey(allatroKey)
    }

    override fun syncKeyWithBackend(keyCreationInfo: AllatroKeyCreationInfo, reservation: AllatroReservation): Single<Boolean> {
        // The reservation is not used here; the whole outcome comes from the wrapper's
        // download-and-save step.
        return sdkWrapper.tryToDownloadAndSaveKey(keyCreationInfo)
    }

    override fun toDigitalKey(allatroKey: AllatroKey, keyManager: KeyManager, reservation: AllatroReservation): DigitalKeyWithRx {
        return NoWalletDigitalKey(allatroKey, sdkWrapper, keyManager)
    }

    override fun destroy(): Completable {
        // There is no per-creator state to release, so this completes immediately on subscribe.
        return Completable.complete()
    }
}
