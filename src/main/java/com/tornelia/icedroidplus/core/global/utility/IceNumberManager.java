/*
 * Formats numbers as plain decimal text; the String overload first trims the text and checks for
 * an optionally signed run of digits.
 */
package com.tornelia.icedroidplus.core.global.utility;

/**
 * Numbers shown in the screens (counts, quantities, temperatures). They are written in plain ASCII
 * digits without grouping, because screens read quantities back with Integer.parseInt.
 */
public class IceNumberManager {

    public static String formatNumber(long number) {
        return Long.toString(number);
    }

    /** A number given as text; text that is not a whole number is returned as it is. */
    public static String formatNumber(String number) {
        if (number == null || !number.trim().matches("-?\\d+")) {
            return number;
        }
        // Parsing drops spaces and leading zeros: " 007 " becomes "7" and "-0" becomes "0".
        return formatNumber(Long.parseLong(number.trim()));
    }
}
