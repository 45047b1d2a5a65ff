/*
 * Holds the parsed key material, the result and failure types of an opening, and a cache of the
 * last authorized auth code. The cache compares auth codes only. Two keys with the same code but
 * different rooms therefore both count as cached.
 */
package com.allatro.mobilesdk.digitalkey.onity.internal

import com.google.gson.annotations.SerializedName
import com.utc.fs.trframework.TRError

/**
 * The Onity key material: the auth code TRFramework is authorized with, and the rooms it opens.
 */
internal data class OnityKey(
    @SerializedName("auth_code") val authCode: String = "",
    @SerializedName("rooms") val locations: List<String> = emptyList()
)

internal data class OnityUnlockResult(val success: Boolean, val exception: Throwable? = null)

internal sealed class OnityException(message: String) : Exception(message) {
    /**
     * The message is the TRError's toString() text, and the TRError itself stays on the exception
     * so it can be inspected.
     */
    class OnityFrameworkException(val error: TRError) : OnityException(error.toString())

    class OnityAuthorizationException(message: String) : OnityException(message)
}

/**
 * Remembers the key TRFramework was last authorized with, so that later openings only sync it.
 */
internal class OnityAuthCodeCache {
    /**
     * Volatile, so a store or reset on one thread is seen by isCached on another.
     */
    @Volatile
    private var authCode: String? = null

    /**
     * Before any store, and after reset, the stored value is null, so a key with a non-null auth
     * code is not cached.
     */
    fun isCached(key: OnityKey) = key.authCode == authCode

    fun store(key: OnityKey) {
        authCode = key.authCode
    }

    fun reset() {
        authCode = null
    }
}
