/*
 * Declares a single callback taking a Joda-Time DateTime; implementations must accept a null
 * argument.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import org.joda.time.DateTime;

/**
 * Told the date and time the guest picked (null when none was).
 */
public interface OnDateTimeSelectedListener {
    void onDateTimeSelected(DateTime dateTime);
}
