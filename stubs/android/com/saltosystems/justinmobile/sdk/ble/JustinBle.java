// Stands in for the Salto JustIN Mobile SDK (not served): an opening scans for a while and presents the mobile
// key to the strongest lock of the key's lock type in range; the lock lets in a key that the vendor's backend
// holds (not revoked) for its door. Answers come on the radio thread.
package com.saltosystems.justinmobile.sdk.ble;

import com.saltosystems.justinmobile.sdk.exceptions.JustinException;
import com.saltosystems.justinmobile.sdk.model.MobileKey;

import java.util.concurrent.Future;

import standin.locks.LockVendors;

public final class JustinBle {
    private static final long SCAN_MILLIS = 300;

    public interface OpeningListener {
        void onSuccess();

        void onFailure(JustinException e);
    }

    private volatile Future<?> opening;

    public void startOpening(MobileKey key, OpeningListener listener) {
        opening = LockVendors.later(SCAN_MILLIS, () -> {
            LockVendors.Reader strongest = null;
            for (LockVendors.Reader r : LockVendors.inRange(key.getLockType())) {
                if (strongest == null || r.rssi > strongest.rssi) strongest = r;
            }
            if (strongest == null) {
                listener.onFailure(new JustinException("Timeout: no lock found"));
                return;
            }
            for (LockVendors.VendorKey k : LockVendors.backend().keys(key.getLockType(), key.getKeyId())) {
                if (k.opens(strongest.door)) {
                    listener.onSuccess();
                    return;
                }
            }
            listener.onFailure(new JustinException("Access denied by the lock of " + strongest.door));
        });
    }

    public void stopOpening() {
        Future<?> running = opening;
        if (running != null) running.cancel(false);
    }
}
