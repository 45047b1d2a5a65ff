/*
 * Implements the backend by obtaining the SDK from the app's glue object and sending a match
 * request. Only after that request completes does it watch the match status for the reservation
 * and match type. Both public checks share match, which reduces the status stream to one Boolean,
 * and each wraps that Boolean in its own result type.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.validation.impl

import android.content.Context
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.IdVerificationBackend
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.DocumentParseResult
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.Status
import com.tornelia.icedroidplus.core.mobilekey.idverification.validation.response.ValidationImageProcessResult
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File

/**
 * Runs the ID checks through the Allatro SDK: the match request is sent, then the server task is
 * followed until it succeeds or fails.
 */
class IdVerificationBackendImpl(private val context: Context) : IdVerificationBackend {

    override fun checkLastNameAcuant(reservationId: String, documentInstanceId: String): Single<DocumentParseResult> =
        match(reservationId, MatchType.LAST_NAME) { it.matchIdLastName(reservationId, documentInstanceId) }
            .map { passed -> DocumentParseResult(if (passed) Status.EVERYTHING_OK else Status.VERIFICATION_FAILED) }

    override fun matchSelfieWithDocument(reservationId: String, capturedSelfieImagePath: String): Single<ValidationImageProcessResult> =
        match(reservationId, MatchType.SELFIE) { it.matchIdSelfie(reservationId, File(capturedSelfieImagePath)) }
            .map { passed -> ValidationImageProcessResult(passed) }

    private fun match(
        reservationId: String,
        matchType: MatchType,
        request: (AllatroMobileSdkWithRx) -> Completable
    ): Single<Boolean> = IceApp.get(context).iceAllatroGlue.sdk.flatMap { sdk ->
        request(sdk).andThen(
            sdk.observeMatchIdStatus(reservationId, matchType)
                .filter { it == TaskState.SUCCESS || it == TaskState.ERROR }
                .firstOrError()
                .map { it == TaskState.SUCCESS }
        )
    }
}
