/*
 * Flat request body with phone, code and lastName for a phone-based import.
 */
package com.allatro.api.v1;

public class PhoneImportReservationRequest {
    public String phone;
    public String code;
    public String lastName;
}
