/*
 * Top-level JSON:API document of an import by loyalty number and last name.
 */
package com.allatro.api.v1;

public class LoyaltyImportReservationRequest {
    public LoyaltyImportReservationRequestData data;
}
