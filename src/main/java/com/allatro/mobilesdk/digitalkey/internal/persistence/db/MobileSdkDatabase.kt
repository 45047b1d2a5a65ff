/*
 * Room database holding the key, lock and reservation tables at schema version 2, with Converters
 * for non-primitive columns and a DAO getter for keys and one for reservations.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [KeyEntity::class, LockEntity::class, ReservationEntity::class], version = 2)
@TypeConverters(Converters::class)
internal abstract class MobileSdkDatabase : RoomDatabase() {
    abstract fun keyDao(): KeyDao

    abstract fun reservationDao(): ReservationDao
}
