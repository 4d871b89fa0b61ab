package com.caltaren.app.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic for the guide, the date strip and the catch-up genres. Everything is judged in
 * the device's default time zone.
 */
public class DateUtils {

    /**
     * True when both dates fall on the same local calendar day: 00:00 and 23:59 of one day match,
     * 23:59 and 00:00 of the next do not.
     */
    public static boolean sameDay(Date first, Date second) {
        Calendar firstDay = Calendar.getInstance();
        firstDay.setTime(first);
        Calendar secondDay = Calendar.getInstance();
        secondDay.setTime(second);

        return firstDay.get(Calendar.YEAR) == secondDay.get(Calendar.YEAR)
                && firstDay.get(Calendar.DAY_OF_YEAR) == secondDay.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Moves the calendar to 00:00:00.000 of its own day. The date itself is kept.
     */
    public static void resetTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Start of the local day that holds time: 15:30 of a day gives 00:00:00.000 of that day.
     */
    public static long getFromTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        resetTime(calendar);

        return calendar.getTimeInMillis();
    }

    /**
     * End of the same local day, one second before midnight (23:59:59.000), as
     * ProgramListAdapter.setMaxDate marks a day's end. Set on the calendar rather than added as
     * 86399000 ms, so a day with a daylight saving switch still ends at its own 23:59:59.
     */
    public static long getToTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Formats in the device time zone and default locale, so "E, MMM dd" gives the day and month
     * names of the current language.
     */
    public static String formatDate(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
