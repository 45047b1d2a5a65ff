package com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response

/** Outcome of the document check. */
data class DocumentParseResult(val result: Status)
