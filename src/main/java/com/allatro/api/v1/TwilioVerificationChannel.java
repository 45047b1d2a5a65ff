/*
 * Delivery channel of a verification, sent as "sms" or "call".
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

public enum TwilioVerificationChannel {
    @SerializedName("sms")
    SMS,
    @SerializedName("call")
    CALL
}
