/*
 * Holds a lock's name and type plus common-area and default-at-location flags.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

data class AllatroLock(
    val lockName: String,
    val lockType: AllatroLockType,
    val isCommonArea: Boolean,
    val isDefaultLockAtLocation: Boolean
)
