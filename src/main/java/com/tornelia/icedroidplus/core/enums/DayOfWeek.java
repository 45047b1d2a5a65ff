/*
 * Maps Joda's day numbers onto week-day constants whose names are the periods store menu times
 * use.
 */
package com.tornelia.icedroidplus.core.enums;

/**
 * Week days by Joda's numbering (1 = Monday ... 7 = Sunday); the name is the period a store menu
 * time is given for (besides "DAILY").
 */
public enum DayOfWeek {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    public static DayOfWeek fromValue(int jodaDayOfWeek) {
        // The constant order must stay Monday to Sunday, e.g. Joda's 3 gives index 2, WEDNESDAY.
        return values()[jodaDayOfWeek - 1];
    }

    public String getName() {
        // The upper-case constant name, matching the upper-cased periods StoreMenuTime stores.
        return name();
    }
}
