/*
 * Declares the LEGIC SDK operations for one reservation: listing key creation dates, checking
 * whether a key exists, and starting or stopping a scan that streams opening results.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import io.reactivex.Observable
import io.reactivex.Single
import org.threeten.bp.LocalDateTime

/**
 * The LEGIC SDK calls of dormakaba keys; reservations are named by their normalized external id.
 */
interface DormakabaSdkWrapper {
    fun getKeyCreationDates(reservationId: String): Single<List<LocalDateTime>>

    fun isThereKeyForReservation(reservationId: String, fetchFromServer: Boolean): Single<Boolean>

    fun startScanning(reservationId: String): Observable<OpeningResult>

    fun stopScanning(reservationId: String)
}

enum class OpeningResult {
    SUCCESS,
    FAILURE
}

/**
 * The SDK status is appended after the message, giving text of the form "<message>: <status>".
 */
class DormakabaSdkError(message: String, status: LegicMobileSdkStatus) : Exception("$message: $status")
