/*
 * Conversion from reservation key types matches constant names, so renaming a value in either enum
 * makes it throw IllegalArgumentException at run time.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType

/**
 * Lock vendors the SDK makes keys for.
 */
enum class AllatroLockType {
    ASSA_ABLOY,
    DORMAKABA,
    SALTO,
    HAFELE,
    MIWA,
    ONITY,
    OPEN_KEY
}

/**
 * The lock type of a reservation that has a supported lock; NONE and UNSUPPORTED have none and throw.
 */
fun AllatroReservationKeyType.toAllatroLockType(): AllatroLockType = AllatroLockType.valueOf(name)
