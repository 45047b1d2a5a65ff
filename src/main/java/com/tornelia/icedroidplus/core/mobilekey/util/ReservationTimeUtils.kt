/*
 * Date helpers for a stay that count and print days in the hotel's time zone rather than the
 * device's. parseHotelTimeZone picks the zone, and printPeriodStringTo, countNightsUntil and
 * toJavaDate take that zone as an argument.
 */
package com.tornelia.icedroidplus.core.mobilekey.util

import android.content.Context
import android.text.format.DateUtils
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit
import java.util.Date
import java.util.Formatter
import java.util.TimeZone

/**
 * The hotel's time zone, in which the stay's days are counted; the device's zone when the hotel
 * names none.
 */
@JvmName("hotelTimeZoneOf")
fun Reservation.parseHotelTimeZone(): TimeZone =
    hotel.timeZone?.takeIf { it.isNotBlank() }?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()

fun parseHotelTimeZone(reservation: Reservation): TimeZone = reservation.parseHotelTimeZone()

/**
 * The stay as a date range in the hotel's zone, e.g. "Mar 3 – 5, 2024".
 */
fun printPeriodStringTo(checkIn: Instant, checkOut: Instant, context: Context, timeZone: TimeZone): CharSequence =
    DateUtils.formatDateRange(
        context, Formatter(StringBuilder(), context.resources.configuration.locale),
        checkIn.toEpochMilli(), checkOut.toEpochMilli(),
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH, timeZone.id
    ).toString()

/**
 * Nights of the stay: the hotel-local days from the check-in day to the check-out day.
 */
fun countNightsUntil(checkIn: Instant, checkOut: Instant, timeZone: TimeZone): Int {
    val zone = DateTimeUtils.toZoneId(timeZone)
    // Compares calendar dates, not elapsed hours: check-in at 15:00 on the 3rd and check-out at
    // 11:00 on the 5th, hotel time, give 2 nights. A check-out before check-in gives a negative
    // count.
    return ChronoUnit.DAYS.between(checkIn.atZone(zone).toLocalDate(), checkOut.atZone(zone).toLocalDate()).toInt()
}

/** The start of this day in the given zone. */
fun LocalDate.toJavaDate(timeZone: TimeZone): Date =
    DateTimeUtils.toDate(atStartOfDay(DateTimeUtils.toZoneId(timeZone)).toInstant())

/** The mobile-key text of this node (see getIceDescription). */
fun Context?.getIceDescription(node: String): String = getIceDescription(this, node)
