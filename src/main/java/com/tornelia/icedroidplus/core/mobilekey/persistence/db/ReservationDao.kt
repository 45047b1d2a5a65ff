/*
 * Room access to the reservations table. Inserts replace any row with the same key. Reads come as
 * a Single, a Maybe, or a Flowable that emits again whenever the table changes. Writes are
 * Completables that run only when subscribed.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * The stored reservations (table reservations).
 */
@Dao
abstract class ReservationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(reservation: ReservationEntity): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(reservations: List<ReservationEntity>): Completable

    @Update
    abstract fun update(reservation: ReservationEntity): Completable

    /** Replaces every stored reservation by the given ones, in one transaction, on the caller's thread. */
    @Transaction
    open fun replaceAll(reservations: List<ReservationEntity>) {
        // blockingAwait runs each Completable at once inside the transaction, so the delete and
        // the insert commit together. A failure in either rolls back both and is thrown to the
        // caller.
        deleteAll().blockingAwait()
        insertAll(reservations).blockingAwait()
    }

    @Query("DELETE FROM reservations WHERE id=:reservationId")
    abstract fun delete(reservationId: String): Completable

    @Query("DELETE FROM reservations")
    abstract fun deleteAll(): Completable

    @Query("SELECT * FROM reservations")
    abstract fun getAll(): Single<List<ReservationEntity>>

    @Query("SELECT * FROM reservations")
    abstract fun observeAll(): Flowable<List<ReservationEntity>>

    /**
     * The Maybe completes empty when no row has the given id.
     */
    @Query("SELECT * FROM reservations WHERE id=:reservationId")
    abstract fun getById(reservationId: String): Maybe<ReservationEntity>
}
