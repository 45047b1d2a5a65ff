/*
 * Pairs each request kind with the menu function text that selects it. getFunction returns that
 * text, e.g. "Custom Valet" for CUSTOM_VALET. Changing a string changes which menu entry maps to
 * the constant.
 */
package com.tornelia.icedroidplus.core.enums;

/**
 * The guest requests the request dialog handles, by the menu system function that opens them.
 */
public enum RequestType {
    WAKE_UP_CALL("Wake-up Call"),
    VALET_PARKING("Valet Parking"),
    CUSTOM_VALET("Custom Valet"),
    CONCIERGE("Concierge"),
    CUSTOM_CONCIERGE("Custom Concierge"),
    MISCELLANEOUS("Custom Miscellaneous");

    private final String function;

    RequestType(String function) {
        this.function = function;
    }

    public String getFunction() {
        return function;
    }
}
