/*
 * Imports every reservation tied to a loyalty number and last name. The response's data is a list,
 * and each reservation gets its own location, location type and affiliate from lookup maps built
 * once from the shared included data. Each resolved reservation goes through
 * client.createReservationWithDetails, and the whole list is returned as Success. A RetrofitError
 * with status 404 becomes NotFound and 400 becomes IllegalArguments. Any other failure is
 * rethrown.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import com.allatro.api.v1.LoyaltyImportReservationRequest
import com.allatro.api.v1.LoyaltyImportReservationRequestAttrs
import com.allatro.api.v1.LoyaltyImportReservationRequestData
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.LoyaltyReservationImportResult
import retrofit.RetrofitError

internal class KcsBaseClientImplImportReservationByLoyaltyNumber(
    private val loyaltyNumber: String,
    private val lastName: String,
    private val client: KcsBaseClientImpl
) : () -> LoyaltyReservationImportResult {

    override fun invoke(): LoyaltyReservationImportResult {
        val request = LoyaltyImportReservationRequest()
        request.data = LoyaltyImportReservationRequestData()
        request.data.type = "reservation"
        request.data.attributes = LoyaltyImportReservationRequestAttrs()
        request.data.attributes.loyaltyNumber = loyaltyNumber
        request.data.attributes.lastName = lastName

        return try {
            val information = client.kcsbase.importReservationByLoyaltyNumber(request)
            // These maps are built once and reused for every reservation. On duplicate ids, the
            // last entry wins.
            val locations = information.included.getLocationData().associateBy { it.id }
            val locationTypes = information.included.getLocationTypes().associateBy { it.id }
            val affiliates = information.included.getAffiliateData().associateBy { it.id }

            // An empty data list gives Success with an empty list.
            val reservationsWithDetails = information.data.map { reservation ->
                val location = reservation.relationships.locations?.data?.firstOrNull()?.id?.let {
                    locations[it]
                }
                val locationType =
                    location?.relationships?.locationType?.data?.id?.let { locationTypes[it] }
                // A missing affiliate throws IllegalStateException and aborts the import for all
                // reservations. It is not a RetrofitError, so it is rethrown rather than mapped.
                val affiliate = affiliates[reservation.relationships.affiliate.data.id]
                    ?: error("There is no affiliate data")
                client.createReservationWithDetails(location, locationType, reservation, affiliate)
            }.toList()
            LoyaltyReservationImportResult.Success(reservationsWithDetails)
        } catch (throwable: Throwable) {
            if (throwable is RetrofitError) {
                // Map known HTTP statuses to results, rethrow everything else
                when (throwable.response?.status) {
                    404 -> LoyaltyReservationImportResult.NotFound
                    // For this endpoint, 400 maps to IllegalArguments rather than to a last-name
                    // mismatch.
                    400 -> LoyaltyReservationImportResult.IllegalArguments
                    else -> throw throwable
                }
            } else {
                throw throwable
            }
        }
    }
}
