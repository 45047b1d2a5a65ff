/*
 * Pairs each guest value with the placeholder name a link carries between brackets; getParamType
 * gives that name, e.g. ROOM gives "Room" for "[Room]". The names are fixed strings, so renaming a
 * constant does not change what it matches.
 */
package com.tornelia.icedroidplus.core.enums;

/**
 * Guest values a browser link can carry as a "[Name]" placeholder (matched ignoring case).
 */
public enum ParamType {
    FIRST_NAME("FirstName"),
    LAST_NAME("LastName"),
    ROOM("Room"),
    RESERVATION_ID("ReservationId"),
    ARRIVAL_DATE("ArrivalDate"),
    DEPARTURE_DATE("DepartureDate"),
    CONFIRMATION_NUMBER("ConfirmationNumber");

    private final String paramType;

    ParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParamType() {
        return paramType;
    }
}
