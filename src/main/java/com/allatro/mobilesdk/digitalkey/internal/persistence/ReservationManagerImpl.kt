/*
 * Provides a reservation by reading the local database first and falling back to the server. On a
 * stored hit the stored copy is returned at once, while a background server fetch refreshes the
 * stored row. On a miss the server result is stored before it is emitted. Both paths use the same
 * fetch-and-insert helper.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.ReservationDao
import com.allatro.mobilesdk.digitalkey.internal.persistence.db.ReservationEntity

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

internal class ReservationManagerImpl(
    private val reservationDao: ReservationDao,
    private val kcsBaseClient: KcsBaseClient,
    private val logger: Logger,
    private val ioScheduler: Scheduler = Schedulers.io()
) : ReservationManager {

    private fun reservationFromServerObservable(reservationId: ReservationId) =
        kcsBaseClient.getReservation(reservationId).doOnSuccess {
            reservationDao.insertAll(
                ReservationEntity(
                    it.id, it.externalReservationId, it.locationId, it.lockType
                )
            )
        }

    private fun updateReservation(reservationId: ReservationId) {
        reservationFromServerObservable(reservationId)
            .subscribeOn(ioScheduler)
            .subscribe(
                { logger.info("Reservation '$reservationId' is saved/updated") },
                { logger.error("Error during save/update of reservation '$reservationId'", it) }
            )
    }

    override fun getReservation(reservationId: ReservationId) =
        Maybe.create<ReservationEntity> { emitter ->
            reservationDao.getReservationById(reservationId)?.also {
                emitter.onSuccess(it)
            } ?: emitter.onComplete()
        }.map {
            logger.info("We already have stored reservation '$reservationId'")
            // Starts the refresh without waiting, so the caller gets the stored copy even if the
            // server call fails.
            updateReservation(reservationId)
            AllatroReservation(it.reservationId, it.externalReservationId, it.locationId, it.lockType)
        }
            .switchIfEmpty(
                Single.defer {
                    logger.info("We don't have stored reservation '$reservationId' - get from server")
                    reservationFromServerObservable(reservationId)
                }
            )

    override fun removeAllReservations(): Completable {
        return Completable.fromAction {
            reservationDao.clear()
        }
    }
}
