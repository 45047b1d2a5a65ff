/*
 * Loyalty import attributes: the loyalty number and the guest's last name.
 */
package com.allatro.api.v1;

public class LoyaltyImportReservationRequestAttrs {
    public String loyaltyNumber;
    public String lastName;
}
