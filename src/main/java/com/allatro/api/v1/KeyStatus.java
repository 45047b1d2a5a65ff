/*
 * Key states, read from lowercase JSON strings via @SerializedName, e.g. "active" becomes ACTIVE.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

public enum KeyStatus {
    @SerializedName("pending")
    PENDING,
    @SerializedName("active")
    ACTIVE,
    @SerializedName("revoked")
    REVOKED
}
