/*
 * A lazily created, synchronized singleton that builds one Room database file, receipts.db, on the
 * first request and hands the same ReceiptDatabase to every caller.
 */
package com.tornelia.icedroidplus.core.utility.db;

import android.content.Context;

import androidx.room.Room;

/**
 * Holds the app's one receipt database. Its calls block, so they run off the main thread.
 */
public class DatabaseClient {

    private static DatabaseClient instance;
    private final ReceiptDatabase receiptDatabase;

    private DatabaseClient(Context context) {
        receiptDatabase = Room.databaseBuilder(context.getApplicationContext(), ReceiptDatabase.class, "receipts.db").build();
    }

    /**
     * Only the first call's context is used, and only as its application context.
     */
    public static synchronized DatabaseClient getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseClient(context);
        }
        return instance;
    }

    public ReceiptDatabase getReceiptDatabase() {
        return receiptDatabase;
    }
}
