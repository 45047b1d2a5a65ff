/*
 * Pairs a StoreMenuTime with the day it applies to; a plain holder whose two fields the
 * constructor sets.
 */
package com.tornelia.icedroidplus.core.domain;

import org.joda.time.DateTime;

/**
 * The menu time that applies on a given day.
 */
public class StoreMenuAvailability {

    public StoreMenuTime mStoreMenuTime;
    public DateTime mDay;

    public StoreMenuAvailability(StoreMenuTime storeMenuTime, DateTime day) {
        mStoreMenuTime = storeMenuTime;
        mDay = day;
    }
}
