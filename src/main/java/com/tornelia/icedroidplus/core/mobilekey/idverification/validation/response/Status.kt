/*
 * Outcome of the last-name check: passed or failed, nothing else.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response

enum class Status {
    EVERYTHING_OK,
    VERIFICATION_FAILED
}
