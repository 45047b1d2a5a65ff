// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): hands out the phone's SDK manager.
package com.legic.mobile.sdk.api;

import android.content.Context;

import standin.locks.LockVendors;

public final class LegicMobileSdkManagerFactory {
    private static LegicMobileSdkManager instance;
    private static int generation;

    private LegicMobileSdkManagerFactory() {
    }

    public static synchronized LegicMobileSdkManager getInstance(Context context) {
        if (instance == null || generation != LockVendors.generation()) {
            instance = new LegicMobileSdkManager();
            generation = LockVendors.generation();
        }
        return instance;
    }
}
