// Stands in for the UTC TRFramework behind Onity locks (not served): authorized with the auth code the key
// server issued, it holds the credentials of that code's keys (synced from the vendor's backend), scans for
// the locks in range and opens a lock its credentials cover. Answers come on the radio thread.
package com.utc.fs.trframework;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import standin.locks.LockVendors;

public final class TRFramework {
    private static final String LOCK_TYPE = "onity_lock";
    private static final long SCAN_MILLIS = 300;

    /** The answer of a call: a result, or an error. */
    public interface Callback<T> {
        void onComplete(T result, TRError error);
    }

    private volatile String authCode;
    private volatile List<String> credentials = new ArrayList<>();
    private volatile Future<?> scan;

    public boolean hasAuthorizedWithServer() {
        return authCode != null;
    }

    public void authorize(String authCode, Callback<Boolean> callback) {
        LockVendors.later(0, () -> {
            List<String> doors = doorsOf(authCode);
            if (doors.isEmpty()) {
                callback.onComplete(false, new TRError(TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated, "Unknown or revoked auth code"));
            } else {
                this.authCode = authCode;
                credentials = doors;
                callback.onComplete(true, null);
            }
        });
    }

    /** Fetches the credentials again; a revoked authorization leaves none. */
    public void sync(TRSyncType syncType, boolean force, Callback<Boolean> callback) {
        LockVendors.later(0, () -> {
            if (authCode == null) {
                callback.onComplete(false, new TRError(TRFrameworkError.TRFrameworkErrorNotAuthorized, "Not authorized"));
                return;
            }
            credentials = doorsOf(authCode);
            callback.onComplete(true, credentials.isEmpty()
                    ? new TRError(TRFrameworkError.TRFrameworkErrorAuthorizationInvalidated, "Authorization revoked") : null);
        });
    }

    public void resetFramework() {
        authCode = null;
        credentials = new ArrayList<>();
    }

    /** Scans for a while and answers with the locks found (none when no lock is in range). */
    public void scan(Callback<List<TRDevice>> callback) {
        scan = LockVendors.later(SCAN_MILLIS, () -> {
            List<TRDevice> found = new ArrayList<>();
            for (LockVendors.Reader r : LockVendors.inRange(LOCK_TYPE)) found.add(new TRDevice(r.door, r.rssi));
            callback.onComplete(found, null);
        });
    }

    public void stopScan() {
        Future<?> running = scan;
        if (running != null) running.cancel(false);
    }

    public void openDevice(TRDevice device, Callback<Boolean> callback) {
        LockVendors.later(0, () -> {
            if (credentials.contains(device.door)) {
                callback.onComplete(true, null);
            } else {
                callback.onComplete(false, new TRError(TRFrameworkError.TRFrameworkErrorAccessDenied, "No credential for " + device.door));
            }
        });
    }

    private static List<String> doorsOf(String authCode) {
        List<String> doors = new ArrayList<>();
        for (LockVendors.VendorKey k : LockVendors.backend().keys(LOCK_TYPE, authCode)) doors.addAll(k.doors);
        return doors;
    }
}
