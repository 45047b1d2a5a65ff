/*
 * Imports one reservation by confirmation number and last name, and returns it as a Success result
 * with its details resolved. The request goes through the client's kcsbase API. The reservation's
 * first linked location, that location's type and the reservation's affiliate are then looked up
 * by id in the response's included data and passed to client.createReservationWithDetails. A
 * RetrofitError with status 404 or 400 becomes a result value. Any other failure propagates to
 * whoever invokes this function object.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.ImportReservationRequest
import com.allatro.api.v1.ImportReservationRequestAttrs
import com.allatro.api.v1.ImportReservationRequestData
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ReservationImportResult
import retrofit.RetrofitError

internal class KcsBaseClientImplImportReservation(
    private val confirmationNumber: String,
    private val lastName: String,
    private val client: KcsBaseClientImpl
) : () -> ReservationImportResult {

    override fun invoke(): ReservationImportResult {
        val request = ImportReservationRequest()
        request.data = ImportReservationRequestData()
        request.data.type = "reservation"
        request.data.attributes = ImportReservationRequestAttrs()
        request.data.attributes.importCode = confirmationNumber
        request.data.attributes.lastName = lastName

        return try {
            val information = client.kcsbase.importReservation(request)
            // associateBy keeps the last entry when two included items share an id.
            val locations = information.included.getLocationData().associateBy { it.id }
            // Only the first linked location is used. A missing link, an empty list or an id
            // absent from the included data leaves location null, and the null is passed on.
            val location = information.data.relationships?.locations?.data?.firstOrNull()?.id?.let {
                locations[it]
            }
            val locationTypes = information.included.getLocationTypes().associateBy { it.id }
            // Stays null when there is no location or it has no type link.
            val locationType =
                location?.relationships?.locationType?.data?.id?.let { locationTypes[it] }
            val affiliates = information.included.getAffiliateData().associateBy { it.id }
            // getValue throws NoSuchElementException if the affiliate id is not among the included
            // affiliates. That exception is not a RetrofitError, so it is rethrown below.
            val affiliate = affiliates.getValue(information.data.relationships.affiliate.data.id)
            val reservationWithDetails =
                client.createReservationWithDetails(location, locationType, information.data, affiliate)
            ReservationImportResult.Success(reservationWithDetails)
        } catch (throwable: Throwable) {
            // A RetrofitError without a response has a null status, so it falls to the else branch
            // and is rethrown.
            if (throwable is RetrofitError) {
                // Map known HTTP statuses to results, rethrow everything else
                when (throwable.response?.status) {
                    404 -> ReservationImportResult.NotFound
                    // A 400 here is reported as a last-name mismatch, not as a generic bad
                    // request.
                    400 -> ReservationImportResult.LastNameNotMatch
                    else -> throw throwable
                }
            } else {
                throw throwable
            }
        }
    }
}
