/*
 * Outcome of one unlock attempt; a revoked key is reported apart from other failures.
 */
package com.allatro.mobilesdk.digitalkey

enum class UnlockResult {
    UNLOCK_SUCCESS,
    UNLOCK_FAIL,
    UNLOCK_FAIL_KEY_REVOKED
}
