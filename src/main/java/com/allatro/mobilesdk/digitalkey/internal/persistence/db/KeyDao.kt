/*
 * Room data access for keys and their locks, with both tables keyed by reservationId. Room
 * generates the annotated queries and inserts. The default methods chain those calls inside one
 * transaction, so a lock set is swapped, or a reservation's rows removed, as a single unit. Each
 * combined removal deletes locks before keys.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.reactivex.Flowable

@Dao
internal interface KeyDao {

    @Transaction
    @Query("SELECT * FROM KeyEntity where reservationId = :reservationId")
    fun findByReservationId(reservationId: String): KeyWithLocks?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg keys: KeyEntity)

    /**
     * REPLACE overwrites any lock that already has the same reservationId and lockName pair.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg locks: LockEntity)

    /**
     * Room re-runs this query whenever KeyEntity changes, so subscribers see the value flip to
     * true once the reservation's row is inserted.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM KeyEntity WHERE reservationId = :reservationId)")
    fun hasEntityForReservationId(reservationId: String): Flowable<Boolean>

    @Delete
    fun deleteKey(vararg key: KeyEntity)

    @Query("DELETE FROM KeyEntity")
    fun clearKeys()

    @Delete
    fun deleteLock(vararg key: LockEntity)

    @Query("DELETE FROM LockEntity")
    fun clearLocks()

    @Query("DELETE FROM LockEntity WHERE reservationId = :reservationId")
    fun deleteLocksByReservationId(reservationId: String)

    @Query("DELETE FROM KeyEntity WHERE reservationId = :reservationId")
    fun deleteKeysByReservationId(reservationId: String)

    // replaces the reservation's locks with the given ones
    @Transaction
    fun replaceLocks(reservationId: String, vararg locks: LockEntity) {
        deleteLocksByReservationId(reservationId)
        // The insert is skipped when no locks are given, so such a call only clears the
        // reservation's existing locks.
        if (locks.isNotEmpty()) {
            insertAll(*locks)
        }
    }

    @Transaction
    fun deleteByReservationId(reservationId: String) {
        deleteLocksByReservationId(reservationId)
        deleteKeysByReservationId(reservationId)
    }

    @Transaction
    fun clear() {
        clearLocks()
        clearKeys()
    }
}
