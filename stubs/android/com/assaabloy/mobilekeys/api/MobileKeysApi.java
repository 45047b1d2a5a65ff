// Stands in for the ASSA ABLOY mobile keys SDK (not served): its process-wide entry point.
package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import standin.locks.LockVendors;

public final class MobileKeysApi {
    private static MobileKeysApi instance;
    private static int generation;

    private final MobileKeys mobileKeys = new MobileKeys();
    private volatile ReaderConnectionController readerConnectionController;

    public static synchronized MobileKeysApi getInstance() {
        // Each new LockVendors generation gets a fresh instance; the SDK keeps one per process.
        if (instance == null || generation != LockVendors.generation()) {
            instance = new MobileKeysApi();
            generation = LockVendors.generation();
        }
        return instance;
    }

    public boolean isInitialized() {
        return readerConnectionController != null;
    }

    public void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        readerConnectionController = new ReaderConnectionController(mobileKeys, scanConfiguration);
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
