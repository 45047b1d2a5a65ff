/*
 * Room contract for at most one meta row per reservation id. Reading yields a Maybe that is empty
 * when nothing is stored for that id. The deletes are Completables that do nothing until
 * subscribed.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Maybe

/**
 * What the guest stored for a reservation (table reservations_meta_info): card, expedited check-in
 * attempt, captured ID pictures. insert replaces an existing row.
 */
@Dao
interface ReservationMetaDao {
    @Query("SELECT * FROM reservations_meta_info WHERE reservationId = :reservationId")
    fun getReservationMetaInfo(reservationId: String): Maybe<ReservationMetaEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: ReservationMetaEntity): Completable

    @Query("DELETE FROM reservations_meta_info WHERE reservationId = :reservationId")
    fun delete(reservationId: String): Completable

    @Query("DELETE FROM reservations_meta_info")
    fun deleteAll(): Completable
}
