/*
 * Converts between Date and epoch milliseconds for Room, so a Date column is stored as an INTEGER
 * and read back to the same instant, for example 1000 back to 1000.
 */
package com.tornelia.icedroidplus.core.utility.db;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Dates are kept as epoch milliseconds.
 */
public class DateConverter {

    @TypeConverter
    public static long dateToTimestamp(Date date) {
        return date.getTime();
    }

    @TypeConverter
    public static Date fromTimestamp(long value) {
        return new Date(value);
    }
}
