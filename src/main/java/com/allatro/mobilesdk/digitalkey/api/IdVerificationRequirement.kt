/*
 * Selects which verification step, if any, the guest must pass.
 */
package com.allatro.mobilesdk.digitalkey.api

/**
 * ID check the hotel asks for before check-in: none, an ID and selfie capture, or an Incode interview.
 */
enum class IdVerificationRequirement {
    NOT_REQUIRED,
    CAPTURE,
    VALIDATE_INCODE
}
