/*
 * Top-level JSON:API document of a reservation import by code and last name.
 */
package com.allatro.api.v1;

public class ImportReservationRequest {
    public ImportReservationRequestData data;
}
