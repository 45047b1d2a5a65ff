/*
 * Every value except NONE and UNSUPPORTED converts by name to an AllatroLockType.
 */
package com.allatro.mobilesdk.digitalkey.api

/**
 * Lock of a reservation's room: NONE when the reservation has no room yet, UNSUPPORTED for a lock the SDK
 * cannot open.
 */
enum class AllatroReservationKeyType {
    NONE,
    UNSUPPORTED,
    ASSA_ABLOY,
    SALTO,
    HAFELE,
    DORMAKABA,
    MIWA,
    ONITY,
    OPEN_KEY
}
