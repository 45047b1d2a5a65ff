/*
 * Holds a confirmation number and last name as two public fields with no checks.
 */
package com.tornelia.icedroidplus.core.global.domain;

/**
 * A reservation the guest session signs in with instead of the device's SID (guest name record
 * lookup).
 */
public class GuestReservation {

    public String confirmationNumber;
    public String lastName;
}
