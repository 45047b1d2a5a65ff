// Stands in for the ASSA ABLOY mobile keys SDK (not served): a mobile key held on the phone.
package com.assaabloy.mobilekeys.api;

import java.util.List;

public final class MobileKey {
    private final String identifier;
    private final String cardNumber;
    private final List<String> doors;

    MobileKey(String identifier, String cardNumber, List<String> doors) {
        this.identifier = identifier;
        this.cardNumber = cardNumber;
        this.doors = doors;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return "Room " + String.join(", ", doors);
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /** Whether the lock of the door lets this key in. */
    public boolean opens(String door) {
        return doors.contains(door);
    }
}
