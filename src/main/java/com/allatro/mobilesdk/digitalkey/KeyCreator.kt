/*
 * Declares what each lock vendor must provide: turning a reservation into a scannable digital key,
 * and tearing the vendor SDK down.
 */
package com.allatro.mobilesdk.digitalkey

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Makes the digital keys of one lock type.
 */
interface KeyCreator {

    /**
     * Produces the key as a single result, using the backend client for key calls, this phone's
     * app install, a key manager and the caller's logger.
     */
    fun createKey(
        reservation: AllatroReservation,
        clientKeyCreator: KeyCreatorApiClient,
        appInstall: AllatroAppInstall,
        keyManager: KeyManager,
        logger: Logger
    ): Single<DigitalKeyWithRx>

    /**
     * Releases the lock vendor's SDK (on log out).
     */
    fun destroy(): Completable
}
