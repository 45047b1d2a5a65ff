// Stands in for the OpenKey SDK (not served): a session opened with the auth code the key server issued,
// the rooms of the session's keys (fetched from the vendor's backend on initialize and getKey), and a scan
// that opens the targeted room when its reader is in range. Answers come on the radio thread.
package com.openkey.sdk;

import android.app.Application;

import com.openkey.sdk.api.response.session.SessionResponse;
import com.openkey.sdk.interfaces.OpenKeyCallBack;

import java.util.ArrayList;
import java.util.List;

import standin.locks.LockVendors;

public final class OpenKeyManager {
    private static final String LOCK_TYPE = "openkey_lock";
    private static final long SCAN_MILLIS = 300;
    private static OpenKeyManager instance;
    private static int generation;

    private volatile String authCode;
    private volatile boolean initialized;
    private volatile List<String> rooms = new ArrayList<>();

    public static synchronized OpenKeyManager getInstance() {
        if (instance == null || generation != LockVendors.generation()) {
            instance = new OpenKeyManager();
            generation = LockVendors.generation();
        }
        return instance;
    }

    /**
     * This stub ignores the application and app id and keeps no setup, whereas the OpenKey SDK
     * initializes itself for the app here.
     */
    public void init(Application application, String appId) {
    }

    public void authenticate(String authCode, OpenKeyCallBack callback, boolean isLiveEnvironment) {
        LockVendors.later(0, () -> {
            if (LockVendors.backend().keys(LOCK_TYPE, authCode).isEmpty()) {
                callback.sessionFailure("Invalid auth code", "401");
            } else {
                this.authCode = authCode;
                initialized = false;
                callback.sessionResponse(new SessionResponse(true));
            }
        });
    }

    public void initialize(OpenKeyCallBack callback) {
        LockVendors.later(0, () -> {
            fetchRooms();
            if (rooms.isEmpty()) {
                callback.initializationFailure(authCode == null ? "Not authenticated" : "No keys for this session");
            } else {
                initialized = true;
                callback.getOKCandOkModuleMobileKeysResponse(new ArrayList<>(rooms), true);
                callback.initializationSuccess();
            }
        });
    }

    public void getKey(OpenKeyCallBack callback) {
        LockVendors.later(0, () -> {
            fetchRooms();
            callback.isKeyAvailable(!rooms.isEmpty(), rooms.isEmpty() ? "No key available" : null);
            if (!rooms.isEmpty()) callback.getOKCandOkModuleMobileKeysResponse(new ArrayList<>(rooms), true);
        });
    }

    public void startScanning(OpenKeyCallBack callback, String roomName) {
        if (!initialized) {
            LockVendors.later(0, () -> callback.initializationFailure("The SDK is not initialized"));
            return;
        }
        LockVendors.later(SCAN_MILLIS, () -> {
            boolean inRange = false;
            for (LockVendors.Reader r : LockVendors.inRange(LOCK_TYPE)) inRange |= r.door.equals(roomName);
            if (!inRange) {
                callback.stopScan(false, "Lock not found: " + roomName);
            } else {
                boolean opens = rooms.contains(roomName);
                callback.stopScan(opens, opens ? null : "Access denied: no key for " + roomName);
            }
        });
    }

    private void fetchRooms() {
        List<String> found = new ArrayList<>();
        if (authCode != null) {
            for (LockVendors.VendorKey k : LockVendors.backend().keys(LOCK_TYPE, authCode)) found.addAll(k.doors);
        }
        rooms = found;
    }
}
