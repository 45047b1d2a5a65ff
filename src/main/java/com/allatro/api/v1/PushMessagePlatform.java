/*
 * Push service of an app install; GCM travels as "gcm".
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

public enum PushMessagePlatform {
    @SerializedName("gcm")
    GCM
}
