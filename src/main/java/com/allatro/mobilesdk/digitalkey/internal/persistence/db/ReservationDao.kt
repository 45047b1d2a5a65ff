/*
 * Blocking Room access to the reservation table. insertAll replaces any row that shares a
 * reservationId, and the deletes remove either one row or all rows.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface ReservationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg reservations: ReservationEntity)

    /**
     * Returns null when no row matches; because reservationId is the primary key, at most one row
     * can match.
     */
    @Query("SELECT * FROM ReservationEntity WHERE reservationId = :reservationId")
    fun getReservationById(reservationId: String): ReservationEntity?

    @Query("DELETE FROM ReservationEntity WHERE reservationId = :reservationId")
    fun deleteById(reservationId: String)

    @Query("DELETE FROM ReservationEntity")
    fun clear()
}
