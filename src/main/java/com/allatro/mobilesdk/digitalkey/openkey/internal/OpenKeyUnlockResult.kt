package com.allatro.mobilesdk.digitalkey.openkey.internal

/**
 * Result from attempting to perform open key to specific lock
 */
internal data class OpenKeyUnlockResult(
    val success: Boolean,
    val exception: Throwable? = null
)
