/*
 * Declares a Room database with a single table, requested_info_items, at schema version 1, with
 * its Date columns converted by DateConverter; callers reach that table only through
 * requestedInfoItemDao.
 */
package com.tornelia.icedroidplus.core.utility.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * The database of the receipts kept on the device ("receipts.db"); Room finds ReceiptDatabase_Impl by name.
 */
@Database(entities = {RequestedInfoItem.class}, version = 1, exportSchema = false)
@TypeConverters(DateConverter.class)
public abstract class ReceiptDatabase extends RoomDatabase {

    public abstract RequestedInfoItemDao requestedInfoItemDao();
}
