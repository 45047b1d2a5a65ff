/*
 * Keeps the digital key stored for each reservation in step with the local database, the keystore
 * and the key server, and exposes every operation as an RxJava stream, most of them subscribing on
 * ioScheduler. Reading a key starts a background check against the server's list of active key
 * IDs. A key the server no longer lists is removed through removeKey, which also drops its
 * keystore entry and the reservation row. Lock lists come from the stored key entity, or else fall
 * back to a single default lock built from the reservation.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.allatro.android.logger.Logger
import com.allatro.android.logger.LoggerWrapper
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.KeyDao
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.KeyEntity
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.LockEntity
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.ReservationDao

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * ioScheduler defaults to the RxJava IO pool, and any other Scheduler can be passed in to run the
 * work elsewhere.
 */
internal class KeyManagerImpl(
    private val keyDao: KeyDao,
    private val reservationDao: ReservationDao,
    private val keystore: Keystore,
    private val kcsBaseClient: KcsBaseClient,
    private val appInstallPersister: AppInstallPersister,
    private val logger: Logger,
    private val ioScheduler: Scheduler = Schedulers.io()
) : KeyManager {

    override fun hasKey(reservationId: String): Observable<Boolean> =
        keyDao.hasEntityForReservationId(reservationId)
            .toObservable()
            .subscribeOn(ioScheduler)

    override fun getKey(reservationId: String): Maybe<AllatroKey> =
        Maybe.create<AllatroKey> { emitter ->
            logger.info("Try to get saved key")
            // The key emits when a key entity exists for the reservation; otherwise the Maybe
            // completes empty.
            val key = keyDao.findByReservationId(reservationId)?.key
                ?.let { AllatroKey(keyId = it.keyId, reservationId = it.reservationId) }
            if (key != null) {
                logger.info("There is a saved key ID")
                // The status check that follows is subscribed on its own and not awaited, so the
                // caller still gets this key even if the server then reports it inactive and it is
                // removed.
                emitter.onSuccess(key)
            } else {
                logger.info("There is no saved key ID")
                emitter.onComplete()
            }
        }.doOnSuccess { allatroKey ->
            updateKeyStatus(allatroKey.reservationId).subscribeOn(ioScheduler).subscribe(
                { logger.info("Key '$allatroKey' was updated successfully") },
                {
                    // Errors from the background check are only logged and never reach the
                    // subscriber of getKey.
                    logger.error("Failed to update keys status for reservation: '${allatroKey.reservationId}'", it)
                }
            )
        }.subscribeOn(ioScheduler)

    override fun updateKeyStatus(reservationId: String): Completable {
        LoggerWrapper.withReservationId(logger, reservationId).info("Ask update key status")
        // This lookup runs when updateKeyStatus is called, not on subscription. With no stored
        // key, it completes without contacting the server.
        val key = keyDao.findByReservationId(reservationId) ?: return Completable.complete()
        // If the stored install is not a AllatroAppInstall, the cast throws and the Completable
        // errors.
        return Single.fromCallable { appInstallPersister.getAppInstall() as AllatroAppInstall }
            .flatMap { kcsBaseClient.getActiveKeyIds(reservationId, it) }
            .doOnSubscribe { logger.info("Try to update key '$key'") }
            .map { it.contains(key.key.keyId) }
            .flatMapCompletable { keyExist ->
                if (keyExist) {
                    // The key is still listed as active on the server, so nothing changes.
                    Completable.complete()
                } else {
                    logger.info("Key '$key' is removed")
                    // This deletes the keystore entry, the key row and the reservation row for
                    // this reservation.
                    removeKey(reservationId)
                }
            }
            .subscribeOn(ioScheduler)
    }

    override fun saveKey(key: AllatroKey): Completable = Completable.fromCallable {
        keyDao.insertAll(KeyEntity(key.reservationId, key.keyId))
    }.subscribeOn(ioScheduler)

    /**
     * The keystore entry is removed first because its id is read from a key built from the entity,
     * which the following delete erases. If keystore.remove throws, the Completable errors and
     * neither delete runs.
     */
    override fun removeKey(reservationId: String) = Completable.fromCallable {
        keyDao
            .findByReservationId(reservationId)
            ?.key
            ?.let { AllatroKey(it.keyId, it.reservationId) }
            ?.let { keystore.remove(it.keystoreId) }
        keyDao.deleteByReservationId(reservationId)
        reservationDao.deleteById(reservationId)
    }.subscribeOn(ioScheduler)

    /**
     * This only calls keyDao.clear(); unlike removeKey, it touches neither the keystore nor
     * reservationDao.
     */
    override fun removeAllKeys() = Completable.fromAction { keyDao.clear() }
        .subscribeOn(ioScheduler)

    override fun getLocks(reservationId: String): Single<List<AllatroLock>> =
        Maybe.create<List<AllatroLock>> { emitter ->
            val locks = keyDao.findByReservationId(reservationId)?.locks
            // A missing entity and an empty lock list both count as no locks, which sends control
            // to the reservation fallback below.
            if (locks.isNullOrEmpty()) {
                emitter.onComplete()
            } else {
                emitter.onSuccess(
                    locks.map {
                        AllatroLock(
                            lockName = it.lockName,
                            lockType = it.lockType,
                            isCommonArea = it.isCommonArea,
                            isDefaultLockAtLocation = false
                        )
                    }
                )
            }
        }.switchIfEmpty(
            Maybe.fromCallable {
                // If no reservation is found, this Maybe is empty and toSingle fails with
                // NoSuchElementException, so getLocks errors instead of emitting an empty list.
                reservationDao.getReservationById(reservationId)
            }.map {
                // For example, a reservation with locationId "A" yields one lock named "A" that is
                // not a common area and is flagged as the location's default.
                listOf(
                    AllatroLock(
                        lockName = it.locationId,
                        lockType = it.lockType,
                        isCommonArea = false,
                        isDefaultLockAtLocation = true
                    )
                )
            }

        ).toSingle()

    override fun replaceLocks(reservationId: String, locks: List<AllatroLock>): Completable =
        Completable.fromAction {
            // The mapped entities are spread into the vararg parameter, and each LockEntity takes
            // reservationId from the argument.
            keyDao.replaceLocks(
                reservationId,
                *locks.map {
                    LockEntity(
                        reservationId = reservationId,
                        lockName = it.lockName,
                        lockType = it.lockType,
                        isCommonArea = it.isCommonArea
                    )
                }.toTypedArray()
            )
        }
}
