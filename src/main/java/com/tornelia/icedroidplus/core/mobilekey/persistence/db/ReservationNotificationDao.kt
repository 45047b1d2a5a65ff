/*
 * Room DAO for reservations_notification. Every call returns an Rx stream that does nothing until
 * it is subscribed. Each subscription then runs the statement again.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single

/**
 * The notifications shown for reservations (table reservations_notification).
 */
@Dao
interface ReservationNotificationDao {
    /** The highest notification id shown, 0 when there is none. */
    @Query("SELECT IFNULL(MAX(notificationId), 0) FROM reservations_notification")
    fun getMaxNotificationId(): Single<Int>

    /**
     * Uses Room's default abort strategy, so an insert that breaks a table constraint makes the
     * Completable fail.
     */
    @Insert
    fun insert(entity: ReservationNotificationEntity): Completable

    @Query("DELETE FROM reservations_notification")
    fun deleteAll(): Completable

    @Query("DELETE FROM reservations_notification WHERE reservationId = :reservationId")
    fun delete(reservationId: String): Completable
}
