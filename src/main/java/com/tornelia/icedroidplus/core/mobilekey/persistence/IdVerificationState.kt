/*
 * The three states a reservation's ID check can be in; no other values.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence

/**
 * How far the guest's ID check for a reservation has come.
 */
enum class IdVerificationState {
    NOT_VERIFIED,
    DOCUMENTS_CAPTURED,
    VERIFIED
}
