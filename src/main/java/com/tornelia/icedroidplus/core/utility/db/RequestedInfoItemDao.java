/*
 * Room supplies insert, which adds one receipt row per call and aborts on a duplicate id.
 */
package com.tornelia.icedroidplus.core.utility.db;

import androidx.room.Dao;
import androidx.room.Insert;

/**
 * The receipts kept on the device (table requested_info_items).
 */
@Dao
public interface RequestedInfoItemDao {

    @Insert
    void insert(RequestedInfoItem item);
}
