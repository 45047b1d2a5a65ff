package com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response

/** Outcome of the selfie-to-document face match. */
data class ValidationImageProcessResult(val valid: Boolean)
