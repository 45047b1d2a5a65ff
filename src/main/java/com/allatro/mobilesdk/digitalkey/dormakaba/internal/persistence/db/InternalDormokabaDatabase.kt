/*
 * Declares a one-table Room database that holds one blacklist date per reservation, together with
 * its DAO.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.db

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase

/**
 * If the entity changes without a version bump, the schema check fails when the database is
 * opened.
 */
@Database(entities = [BlacklistKeyEntity::class], version = 1)
internal abstract class InternalDormokabaDatabase : RoomDatabase() {
    abstract fun blacklistKeyDao(): BlacklistKeyDao
}

/**
 * The blacklist date of a reservation's key files, as an ISO local date-time.
 */
@Entity
internal data class BlacklistKeyEntity(
    @PrimaryKey val reservationId: String,
    val blacklistDate: String
)

/**
 * insert replaces the row of an existing reservationId; getByReservationId returns null when no
 * row exists. The calls block, so callers run them off the main thread.
 */
@Dao
internal interface BlacklistKeyDao {
    @Query("SELECT * FROM BlacklistKeyEntity WHERE reservationId = :reservationId")
    fun getByReservationId(reservationId: String): BlacklistKeyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: BlacklistKeyEntity)

    @Query("DELETE FROM BlacklistKeyEntity")
    fun clear()
}
