/*
 * Names the lock types the API exchanges; Gson writes and reads each constant as the lowercase
 * string in its @SerializedName, so that string, not the Java constant name, is what appears in
 * JSON.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

public enum LockType {
    @SerializedName("kilt_lock")
    KILT_LOCK,
    @SerializedName("assa_abloy_lock")
    ASSA_ABLOY_LOCK,
    @SerializedName("salto_lock")
    SALTO_LOCK,
    @SerializedName("haefele_lock")
    HAEFELE_LOCK,
    @SerializedName("dormakaba_lock")
    DORMAKABA_LOCK,
    @SerializedName("miwa_lock")
    MIWA_LOCK,
    @SerializedName("onity_lock")
    ONITY_LOCK,
    @SerializedName("openkey_lock")
    OPENKEY_LOCK,
    @SerializedName("keystep_lock")
    KEYSTEP_LOCK
}
