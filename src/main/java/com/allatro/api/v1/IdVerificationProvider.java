/*
 * Names the ID verification providers; Gson maps each constant to its annotated string.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

public enum IdVerificationProvider {
    @SerializedName("simple-id-capture")
    SIMPLEIDCAPTURE,
    @SerializedName("incode")
    INCODE
}
