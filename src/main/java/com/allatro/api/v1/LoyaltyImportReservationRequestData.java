/*
 * The data member of LoyaltyImportReservationRequest: resource type plus attributes.
 */
package com.allatro.api.v1;

public class LoyaltyImportReservationRequestData {
    public String type;
    public LoyaltyImportReservationRequestAttrs attributes;
}
