/*
 * Returns a logger tagged "lockType=<type>", e.g. lockType=SALTO, so each entry names its lock
 * vendor.
 */
package com.allatro.logging.internal

import com.allatro.android.logger.Logger
import com.allatro.android.logger.withTag
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

fun Logger.withLockType(lockType: AllatroLockType): Logger = withTag("lockType=$lockType")
