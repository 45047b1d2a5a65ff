/*
 * Import attributes: the reservation's import code and the guest's last name.
 */
package com.allatro.api.v1;

public class ImportReservationRequestAttrs {
    public String importCode;
    public String lastName;
}
