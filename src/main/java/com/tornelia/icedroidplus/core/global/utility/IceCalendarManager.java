package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class IceCalendarManager {
    public static final String TAG = "IceCalendarManager";
    public static final Locale DEFAULT_LOCALE = GlobalSettings.DEFAULT_LOCALE;

    /**
     * Get a time based on the hotel timezone, rather than the phone's timezone
     *
     * @return A datetime that takes into account the hotel timezone
     */
    public static DateTime getInstance() {
        // The zone comes from HotelInformation on every call, so a later change to the hotel
        // settings applies to the next instance without any reset.
        return new DateTime(getDateTimeZone());
    }

    /**
     * A null timeZone falls back to the hotel zone rather than to the device zone.
     */
    public static DateTime getInstance(TimeZone timeZone) {
        if(timeZone != null)
            return new DateTime(DateTimeZone.forTimeZone(timeZone));
        return getInstance();
    }

    public static DateTime getTrimmedInstance(){
        // Seconds and millis are zeroed so that two instances taken in the same minute compare
        // equal.
        return getInstance().withSecondOfMinute(0).withMillisOfSecond(0);
    }

    /**
     * Get a DateTimeZone based on the HotelInformation settings
     *
     * @return A DateTimeZone, or UTC if the DateTimeZone is invalid
     */
    public static DateTimeZone getDateTimeZone() {
        DateTimeZone dateTimeZone;
        try {
            // getTimeZone never returns null, but Joda rejects some TimeZone IDs it cannot map,
            // which lands in the catch.
            dateTimeZone = DateTimeZone.forTimeZone(getTimeZone());
        } catch (IllegalArgumentException e) {
            // Fallback zone with a fixed zero offset and no daylight time, reported under the ID
            // "UTC", so a bad hotel setting never throws from here.
            dateTimeZone = DateTimeZone.forTimeZone(new TimeZone() {
                @Override
                public int getOffset(int era, int year, int month, int day, int dayOfWeek,
                                     int milliseconds) {
                    return 0;
                }

                @Override
                public void setRawOffset(int offsetMillis) {

                }

                @Override
                public int getRawOffset() {
                    return 0;
                }

                @Override
                public boolean useDaylightTime() {
                    return false;
                }

                @Override
                public boolean inDaylightTime(Date time) {
                    return false;
                }

                @Override
                public String getID() {
                    return "UTC";
                }
            });
        }
        return dateTimeZone;
    }

    public static TimeZone getTimeZone() {
        // Order of precedence: named hotel zone first, then the offset string, then the device
        // default.
        if (HotelInformation.getInstance().timeZone != null) {
            return TimeZone.getTimeZone(HotelInformation.getInstance().timeZone);
        } else if (HotelInformation.getInstance().timeZoneOffset != null) {
            // An offset string that TimeZone does not recognise resolves to GMT, yet setID still
            // relabels it with the raw offset text.
            TimeZone timeZone = TimeZone.getTimeZone(HotelInformation.getInstance().timeZoneOffset);
            timeZone.setID(HotelInformation.getInstance().timeZoneOffset);
            return timeZone;
        }
        return TimeZone.getDefault();
    }

    public static SimpleDateFormat getSimpleDateFormat(String skeleton){
       // The CLDR choice comes from the global settings flag; call the two-argument form to force
       // it either way.
       return getSimpleDateFormat(skeleton, GlobalSettings.getInstance().shouldEnableCLDR);
    }
    /**
     * Generates a SimpleDateFormat from the given skeleton that is based on the bestlocale pattern.
     * Example: "Md" -> "M/d" for English (en_US)
     *
     * @param skeleton a calendar skeleton, cannot be null
     * @return a simple date format
     */
    public static SimpleDateFormat getSimpleDateFormat(String skeleton, boolean shouldEnableCLDR) {
        Locale locale = GlobalSettings.getInstance().getLocale();
        String pattern = skeleton;
        // With CLDR off, the skeleton is used as a literal pattern, so it must already be valid
        // SimpleDateFormat syntax.
        if (shouldEnableCLDR)
            pattern = android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton);

        // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
        // the locale or zone may have changed.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
        formatter.setTimeZone(getTimeZone());
        return formatter;
    }

    public static DateTimeFormatter getDateTimeFormat(String pattern) {
        return getDateTimeFormatWithLocale(pattern);
    }

    /**
     * Override default DateTimeZone to always use the set HotelInformation timezone
     *
     * @param pattern a datetime pattern string
     * @return a formatter configured to the hotel's datetimezone and the default locale
     */
    public static DateTimeFormatter getDateTimeFormatICS(String pattern) {
        // Pinned to DEFAULT_LOCALE, unlike getDateTimeFormatWithLocale, so text parsed with it
        // (month names, am/pm) must be in that locale.
        return DateTimeFormat.forPattern(pattern).withZone(getDateTimeZone()).withLocale(DEFAULT_LOCALE);
    }

    public static DateTimeFormatter getDateTimeFormatWithLocale(String pattern) {
        return DateTimeFormat.forPattern(pattern).withZone(getDateTimeZone()).withLocale(GlobalSettings.getInstance().getLocale());
    }

    /**
     * Acquire a readable Joda DateTime string in the hotel's timezone for display purposes
     *
     * @param dateTime Joda DateTime
     * @param pattern  desired pattern
     * @return the formatted date into the desired pattern
     */
    public static String printHotelDateTimeForDisplay(DateTime dateTime, String pattern) {
        return getSimpleDateFormat(pattern).format(dateTime.toDate());
    }

    public static String printHotelDateTimeForDisplay(Date dateTime, String pattern) {
        // Locale.US here, not the user locale, so month and am/pm text stays in English whatever
        // the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        simpleDateFormat.setTimeZone(IceCalendarManager.getTimeZone());
        return simpleDateFormat.format(dateTime);
    }

    /**
     * Acquire a readable date and datetime string in the hotel's timezone for display purposes. This method
     * is optimized for a list view, by setting the SimpleDateFormat instance outside the getView() method
     *
     * @param dateTime Joda DateTime
     * @return the formatted date into the desired pattern
     */
    public static String printDateTimeForDisplay(DateTime dateTime, SimpleDateFormat formatter) {
        // The caller's formatter keeps whatever zone and locale it was built with; nothing here
        // resets them.
        return formatter.format(dateTime.toDate());
    }

    public static String printDateTimeForDisplay(DateTime dateTime, String pattern) {
        return getSimpleDateFormat(pattern).format(dateTime.toDate());
    }

    /**
     * @param content Timezone independent am/pm marker
     * @return the marker, based off of the locale
     */
    public static String printAmPmForDisplay(String content) {
        // The input marker is parsed in DEFAULT_LOCALE and reprinted in the user locale, so the
        // input must be in DEFAULT_LOCALE form (for example "PM").
        DateTimeFormatter dtf = DateTimeFormat.forPattern("a").withLocale(DEFAULT_LOCALE);
        DateTime dateTime = dtf.parseDateTime(content);
        return dtf.withLocale(GlobalSettings.getInstance().getLocale()).print(dateTime);
    }

    /**
     * @param dateTime Joda DateTime
     * @return the date in the short style of the user's locale, in the hotel's timezone
     */
    @SuppressWarnings("MagicConstant")
    public static String printDateWithLocale(DateTime dateTime) {
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, GlobalSettings.getInstance().getLocale());
        dateFormat.setTimeZone(getTimeZone());
        return dateFormat.format(dateTime.toDate());
    }

    /**
     * Prints date with the user locale
     *
     * @param dateTime String representing date
     * @param format   format of date to be parsed, (e.g. MMM dd, yyyy)
     * @return the formatted date, or empty string if parsing fails
     */
    public static String printDateWithLocale(String dateTime, String format) {
        DateTime dt;
        try {
            // Any parse failure, including a null input, is logged and turned into an empty string
            // instead of being thrown.
            dt = getDateTimeFormatICS(format).parseDateTime(dateTime);
        } catch (Exception ex) {
            IceLogger.e(TAG, "Failed to parse date", ex);
            return "";
        }

        return printDateWithLocale(dt);
    }

    /**
     * Print a time using a SimpleDateTimeFormat and set its TimeZone to the hotel's timezone
     *
     * @param dateTime Joda DateTime
     * @param format   desired pattern
     * @return the formatted time
     */
    public static String printTimeWithLocale(DateTime dateTime, String format) {
        return getSimpleDateFormat(format).format(dateTime.toDate());
    }

    public static String printDateTimeWithLocale(Context context, DateTime dateTime) {
        String dateTimeFormat;
        boolean is24h = is24h(context);
        if (is24h) {
            dateTimeFormat = "dd/MM/yy " + "H:mm";
        } else {
            dateTimeFormat = "dd/MM/yy " + "h:mm a";
        }
        // CLDR is forced on, so "dd/MM/yy H:mm" is treated as a skeleton and the field order
        // follows the user locale.
        return getSimpleDateFormat(dateTimeFormat, true).format(dateTime.toDate());
    }

    public static String printTimeWithLocale(Context context, DateTime dateTime) {
        boolean is24h = is24h(context);
        String timeFormat;

        // A format from IceDescriptions wins over the built-in patterns; it is applied literally
        // because CLDR is off.
        if (is24h)
            timeFormat = IceDescriptions.get("dateTimeFormat", "timeFormat24");
        else
            timeFormat = IceDescriptions.get("dateTimeFormat", "timeFormat12");

        if (!TextUtils.isEmpty(timeFormat)) {
            try {
                // A malformed configured pattern throws from the SimpleDateFormat constructor; it
                // is logged and the code falls through to the defaults.
                return getSimpleDateFormat(timeFormat, false).format(dateTime.toDate());
            } catch (Exception ex) {
                IceLogger.e(TAG, "Invalid time format", ex);
            }
        }

        //default fallback case
        if (is24h)
            return getSimpleDateFormat("H:mm").format(dateTime.toDate());

        return getSimpleDateFormat("h:mm a").format(dateTime.toDate());
    }

    public static String printTimeWithLocale(Context context, String dateTime) {
        DateTime dt;
        try {
            // The input must be a 12-hour time in DEFAULT_LOCALE, such as "3:05 PM"; anything else
            // gives an empty string.
            dt = getDateTimeFormatICS("h:mm a").parseDateTime(dateTime);
        } catch (Exception ex) {
            IceLogger.e(TAG, "Failed to parse date", ex);
            return "";
        }

        return printTimeWithLocale(context, dt);
    }

    public static String printDateTimeWithLocale(DateTime dateTime, String format) {
        return getSimpleDateFormat(format).format(dateTime.toDate());
    }

    /**
     * Acquire a machine-readable Joda DateTime String in the hotel's timezone
     *
     * @param dateTime Joda DateTime
     * @return machine-readable String
     */
    public static String printDateTime(DateTime dateTime) {
        // Fixed locale and pattern keep this output independent of the user's language settings.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss:S a Z", DEFAULT_LOCALE);
        dateFormatter.setTimeZone(getTimeZone());
        return dateFormatter.format(dateTime.toDate());
    }

    public static Date getDate(Long cacheEndDate) throws ParseException {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", DEFAULT_LOCALE);
        dateFormatter.setTimeZone(getTimeZone());
        // Format-then-parse truncates the timestamp to midnight of its day in the hotel zone; a
        // null argument throws on unboxing.
        return dateFormatter.parse(dateFormatter.format(new Date(cacheEndDate)));
    }

    public static String printDateTime(DateTime dateTime, String format) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(format, DEFAULT_LOCALE);
        dateFormatter.setTimeZone(getTimeZone());
        return dateFormatter.format(dateTime.toDate());
    }

    /**
     * Rehydrate a Joda DateTime from a Microsoft JSON timestamp
     */
    public static DateTime parseDateTime(String microsoftJSONDate) {
        // Expects the "/Date(1500000000000)/" shape; the digits between the brackets are epoch
        // millis.
        try {
            // A trailing offset inside the brackets, as in "(1500000000000+0000)", fails
            // Long.parseLong and takes the fallback.
            String timeInMillis = microsoftJSONDate.substring(
                    microsoftJSONDate.indexOf("(") + 1,
                    microsoftJSONDate.indexOf(")")
            );
            DateTimeZone timeZone = getDateTimeZone();
            return Instant.ofEpochMilli(Long.parseLong(timeInMillis)).toDateTime(timeZone);
        } catch (Exception e) {
            // Any failure, including null input or missing brackets, silently returns the current
            // hotel time rather than null.
            return IceCalendarManager.getInstance();
        }
    }

    /**
     * Is the user's device set w/ 24 hour settings
     */
    public static boolean is24h(Context context) {
        // Stores the given context in GlobalSettings as a side effect before the 24-hour setting
        // is read.
        GlobalSettings.getInstance().setContext(context);
        return GlobalSettings.getInstance().is24Hour();
    }

    /**
     * Get a string describing the time span that properly reflects the hotel's timezone.
     *
     * @param context     context to send to Android
     * @param time        time point in milliseconds
     * @return the relative time string
     */
    public static CharSequence getRelativeTimeSpanString(Context context, long time) {
        long now = System.currentTimeMillis();
        long duration = Math.abs(now - time);


        // Both Time objects use the hotel zone, so weekDay and year are compared in hotel local
        // time rather than device time.
        Time timeZoneTime = new Time(getTimeZone().getID());
        timeZoneTime.set(now);
        Time currentTimeZoneTime = new Time(timeZoneTime.timezone);
        currentTimeZoneTime.set(time);

        int formatFlags;
        // Same weekday and under 24 hours apart means the same calendar day, so only the time is
        // shown.
        if (duration < DateUtils.DAY_IN_MILLIS && timeZoneTime.weekDay == currentTimeZoneTime.weekDay) {
            formatFlags = DateUtils.FORMAT_SHOW_TIME;
        } else if (timeZoneTime.year != currentTimeZoneTime.year) {
            formatFlags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        } else {
            formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }

        // Start and end are both time, so this prints a single point, not a range; the
        // StringBuilder capacity of 50 is only an initial size.
        return DateUtils.formatDateRange(context, new Formatter(new StringBuilder(50),
                        GlobalSettings.getInstance().getLocale()), time,
                time, formatFlags, timeZoneTime.timezone).toString();
    }

}
