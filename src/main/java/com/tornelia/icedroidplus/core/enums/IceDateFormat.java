/*
 * Names a date pattern per display use; getIceDateFormat returns its pattern text, e.g.
 * "MM/dd/yyyy" for reservation selection.
 */
package com.tornelia.icedroidplus.core.enums;

/**
 * Date patterns the app prints guest dates with.
 */
public enum IceDateFormat {
    RESERVATION_SELECT_DISPLAY("MM/dd/yyyy");

    private final String pattern;

    IceDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public String getIceDateFormat() {
        return pattern;
    }
}
