/*
 * Contract for the two server-side checks. Both take the reservation id; the last-name check also
 * needs the Acuant document instance id, and the selfie check needs a file path. Each answers once
 * with a result object or an error.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.validation

import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.DocumentParseResult
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.ValidationImageProcessResult
import io.reactivex.Single

/**
 * The server-side ID checks of a reservation: the document's last name and the selfie against the
 * document.
 */
interface IdVerificationBackend {
    fun checkLastNameAcuant(reservationId: String, documentInstanceId: String): Single<DocumentParseResult>

    fun matchSelfieWithDocument(reservationId: String, capturedSelfieImagePath: String): Single<ValidationImageProcessResult>
}
