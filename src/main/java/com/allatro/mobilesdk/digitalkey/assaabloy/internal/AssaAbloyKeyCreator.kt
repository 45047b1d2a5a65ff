/*
 * Plugs the vendor SDK into the shared key creation flow as the ASSA_ABLOY lock type. A key is
 * present locally when the vendor SDK's key list contains a match for its id. Syncing first
 * refreshes the vendor endpoint, then repeats that check. toDigitalKey hands each key it builds
 * this creator's opening trigger and vendor API wrapper.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKeyCreationInfo
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class AssaAbloyKeyCreator(
    sdkInitializer: AssaAbloySdkInitializer,
    private val openingTrigger: CustomOpeningTrigger,
    private val mobileKeysApi: MobileKeysApiWrapper,
    logger: Logger,
    ioScheduler: Scheduler = Schedulers.io(),
    timerScheduler: Scheduler = Schedulers.computation(),
) : BaseKeyCreator<AssaAbloySdkInitializer>(sdkInitializer, logger, ioScheduler, timerScheduler) {

    override fun getLockType() = AllatroLockType.ASSA_ABLOY

    /**
     * The reservation is ignored here; presence depends only on the vendor SDK's key list.
     */
    override fun isKeyAvailableLocally(keyId: String, reservation: AllatroReservation): Single<Boolean> {
        return isKeyAvailableInVendorSdk(keyId)
    }

    override fun syncKeyWithBackend(keyCreationInfo: AllatroKeyCreationInfo, reservation: AllatroReservation): Single<Boolean> {
        // andThen runs the key check only after the endpoint update completes, so a failed update
        // ends the Single with that error.
        return sdkInitializer.updateEndpoint().andThen(isKeyAvailableInVendorSdk(keyCreationInfo.keyId))
    }

    override fun destroy(): Completable {
        return sdkInitializer.destroy()
    }

    override fun toDigitalKey(allatroKey: AllatroKey, keyManager: KeyManager, reservation: AllatroReservation): DigitalKeyWithRx {
        return AssaAbloyDigitalKey(allatroKey, keyManager, mobileKeysApi, openingTrigger, logger)
    }

    private fun isKeyAvailableInVendorSdk(keyId: String): Single<Boolean> {
        // fromCallable lists keys again on each subscription and turns a thrown exception into an
        // error. The result is true if aahKeyFilter matches any entry, and false for an empty
        // list.
        return Single.fromCallable {
            logger.info("List all AssaAbloy keys")
            mobileKeysApi.mobileKeys.listMobileKeys()
        }
            .doOnSuccess { logger.info("List of AssaAbloy keys: '[${it.joinToString{ "label: ${it.label}," + " ${it.identifier}" }}]'") }
            .map { it.any(aahKeyFilter(keyId)) }
    }

}
