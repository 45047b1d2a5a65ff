// Stands in for the Salto JustIN Mobile SDK (not served): a mobile key made from the key data the key server
// issued (JSON with the key's id and lock type).
package com.saltosystems.justinmobile.sdk.model;

import com.saltosystems.justinmobile.sdk.exceptions.JustinException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobileKey {
    private final String keyId;
    private final String lockType;

    public MobileKey(String keyData) throws JustinException {
        try {
            JSONObject json = new JSONObject(keyData);
            keyId = json.getString("key_id");
            lockType = json.getString("lock_type");
        } catch (JSONException e) {
            throw new JustinException("Invalid mobile key data: " + e.getMessage());
        }
    }

    public String getKeyId() {
        return keyId;
    }

    public String getLockType() {
        return lockType;
    }
}
