/*
 * Room database holding the reservation, meta and notification tables. ReservationTypeConverters
 * maps column types Room cannot store directly, and Room supplies the bodies of the three DAO
 * getters.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The app's reservation database ("reservations.db"); Room finds ReservationDatabase_Impl by name.
 */
@Database(
        entities = [ReservationEntity::class, ReservationMetaEntity::class, ReservationNotificationEntity::class],
        version = 19,
        exportSchema = false
)
@TypeConverters(ReservationTypeConverters::class)
abstract class ReservationDatabase : RoomDatabase() {
    abstract fun reservationDao(): ReservationDao
    abstract fun reservationMetaDao(): ReservationMetaDao
    abstract fun reservationNotificationsDao(): ReservationNotificationDao
}
