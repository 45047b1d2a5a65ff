// Stands in for the ASSA ABLOY mobile keys SDK (not served): the phone's endpoint at the vendor's backend and
// the mobile keys it holds. Backend calls answer on the radio thread.
package com.assaabloy.mobilekeys.api;

import java.util.ArrayList;
import java.util.List;

import standin.locks.LockVendors;

public final class MobileKeys {
    static final String LOCK_TYPE = "assa_abloy_lock";

    private volatile String endpoint;
    private volatile List<MobileKey> keys = new ArrayList<>();

    public boolean isEndpointSetupComplete() {
        return endpoint != null;
    }

    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        if (endpoint == null) throw new MobileKeysException("The endpoint is not set up");
        return new ArrayList<>(keys);
    }

    public void endpointSetup(MobileKeysCallback callback, String invitationCode) {
        LockVendors.later(0, () -> {
            String owner = LockVendors.backend().register(LOCK_TYPE, invitationCode);
            if (owner == null) {
                callback.handleMobileKeysTransactionFailed(new MobileKeysException("Invalid invitation code"));
            } else {
                endpoint = owner;
                callback.handleMobileKeysTransactionCompleted();
            }
        });
    }

    /** Fetches the endpoint's keys from the backend; revoked keys go. */
    public void endpointUpdate(MobileKeysCallback callback) {
        LockVendors.later(0, () -> {
            String owner = endpoint;
            if (owner == null) {
                callback.handleMobileKeysTransactionFailed(new MobileKeysException("The endpoint is not set up"));
                return;
            }
            List<MobileKey> held = new ArrayList<>();
            for (LockVendors.VendorKey k : LockVendors.backend().keys(LOCK_TYPE, owner)) {
                held.add(new MobileKey(k.id, k.meta.get("card_number"), k.doors));
            }
            keys = held;
            callback.handleMobileKeysTransactionCompleted();
        });
    }

    public void unregisterEndpoint(MobileKeysCallback callback) {
        LockVendors.later(0, () -> {
            String owner = endpoint;
            if (owner != null) LockVendors.backend().unregister(LOCK_TYPE, owner);
            endpoint = null;
            keys = new ArrayList<>();
            callback.handleMobileKeysTransactionCompleted();
        });
    }
}
