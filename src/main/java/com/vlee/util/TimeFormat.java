/*
 * Small Timestamp helpers in the JVM's default time zone: today at midnight, setting one Calendar
 * field, shifting by years, months and days, and today's date as ISO text.
 */
package com.vlee.util;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;

public class TimeFormat
{
    public static Timestamp getCurrentDate()
    {
        return Timestamp.valueOf(LocalDate.now().atStartOfDay());
    }

    public static Timestamp set(Timestamp ts, int calendarField, int value)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(ts);
        // Calendar is lenient by default, so an out-of-range value rolls over; setting day 31 in
        // April gives 1 May.
        cal.set(calendarField, value);
        return new Timestamp(cal.getTimeInMillis());
    }

    public static Timestamp add(Timestamp ts, int years, int months, int days)
    {
        // Each step clamps the day to the month's length, so 31 Aug moved by −6 months gives the
        // last day of February.
        return Timestamp.valueOf(ts.toLocalDateTime().plusYears(years).plusMonths(months).plusDays(days));
    }

    public static String strDisplayDate()
    {
        return LocalDate.now().toString();
    }
}
