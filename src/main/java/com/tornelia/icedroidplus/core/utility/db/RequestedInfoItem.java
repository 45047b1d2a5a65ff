/*
 * Defines the row type of requested_info_items. Room maps each public field to the column of the
 * same name and builds rows through the five-argument constructor.
 */
package com.tornelia.icedroidplus.core.utility.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A receipt kept on the device for an order placed from this device (global-user pickup orders):
 * the store's name, the receipt text, when the order is for and when it was placed.
 */
@Entity(tableName = "requested_info_items")
public class RequestedInfoItem {

    /**
     * The id is boxed so that a new item can pass null and let AUTOINCREMENT choose the id.
     */
    @PrimaryKey(autoGenerate = true)
    public Long id;
    public String storeName;
    public String receipt;
    @NonNull
    public Date requestDate;
    @NonNull
    public Date createdDate;

    public RequestedInfoItem(Long id, String storeName, String receipt, @NonNull Date requestDate, @NonNull Date createdDate) {
        this.id = id;
        this.storeName = storeName;
        this.receipt = receipt;
        this.requestDate = requestDate;
        this.createdDate = createdDate;
    }
}
