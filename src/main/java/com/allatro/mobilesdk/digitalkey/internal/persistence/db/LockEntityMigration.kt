/*
 * A Room migration from schema version 1 to 2 that only adds the LockEntity table, so keys that
 * already exist start with no locks.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal object LockEntityMigration: Migration(1, 2) {

    override fun migrate(database: SupportSQLiteDatabase) {
        // create the LockEntity table
        database.execSQL(
            """
                CREATE TABLE IF NOT EXISTS `LockEntity` (
                    `reservationId` TEXT NOT NULL,
                    `lockName` TEXT NOT NULL,
                    `lockType` TEXT NOT NULL,
                    `isCommonArea` INTEGER NOT NULL,
                    PRIMARY KEY(`reservationId`, `lockName`)
                )
            """
        )

    }
}
