/*
 * Each constant travels as its two-letter lowercase code via @SerializedName, e.g. PT as "pt", and
 * Gson reads a code that is not listed as null. Only a language is sent, never a region.
 */
package com.allatro.api.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Languages the verification message can be sent in.
 */
public enum TwilioVerificationLocale {
    @SerializedName("en")
    EN,
    @SerializedName("es")
    ES,
    @SerializedName("fr")
    FR,
    @SerializedName("de")
    DE,
    @SerializedName("it")
    IT,
    @SerializedName("pt")
    PT,
    @SerializedName("nl")
    NL,
    @SerializedName("pl")
    PL,
    @SerializedName("ru")
    RU,
    @SerializedName("ja")
    JA,
    @SerializedName("ko")
    KO,
    @SerializedName("zh")
    ZH
}
