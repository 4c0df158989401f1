/*
 * Converts server epoch seconds to milliseconds in calendarOfSeconds or format, then compares
 * through a Calendar or formats through a new SimpleDateFormat in the device's default zone; the
 * public methods are independent and keep no state.
 */
package com.cyvorio.rc.commons.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date checks and display formats for server times, which are epoch seconds. Only
 * {@link #isToday(long)} takes milliseconds. All use the device's time zone.
 */
public class DateUtils {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one; that field runs Sunday=1 to Saturday=7, so index
     * 0 is Sunday.
     */
    private static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private static Calendar calendarOfSeconds(long seconds) {
        Calendar calendar = Calendar.getInstance();
        // Multiplying by 1000 turns seconds into milliseconds; passing milliseconds here instead
        // would land far in the future.
        calendar.setTimeInMillis(seconds * 1000);
        return calendar;
    }

    private static String format(String pattern, long seconds) {
        // A new formatter per call, as SimpleDateFormat is not thread-safe; Locale.CHINA fixes the
        // digits and layout the patterns expect.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Year and day of year together identify one calendar day; comparing day of year alone
        // would match the same date in different years.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * millis is epoch milliseconds, as System.currentTimeMillis() gives.
     */
    public static boolean isToday(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return sameDay(calendar, Calendar.getInstance());
    }

    public static boolean isSameDay(long seconds1, long seconds2) {
        return sameDay(calendarOfSeconds(seconds1), calendarOfSeconds(seconds2));
    }

    public static boolean isThisYear(long seconds) {
        return calendarOfSeconds(seconds).get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    public static boolean isMonday(long seconds) {
        return calendarOfSeconds(seconds).get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    /**
     * "周一" … "周日".
     */
    public static String getWeekday(long seconds) {
        // For a Monday DAY_OF_WEEK is 2, giving index 1, "周一".
        return WEEKDAYS[calendarOfSeconds(seconds).get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * For example "2018年08月06日".
     */
    public static String formatChineseDate(long seconds) {
        return format("yyyy年MM月dd日", seconds);
    }

    /**
     * For example "08月06日".
     */
    public static String formatMonthDay(long seconds) {
        return format("MM月dd日", seconds);
    }

    /**
     * For example "20180806"; one value per calendar day, so it also serves as a grouping key.
     */
    public static String formatCompactDate(long seconds) {
        return format("yyyyMMdd", seconds);
    }

    /**
     * For example "2018-08-06 14:05".
     */
    public static String formatDateTime(long seconds) {
        return format("yyyy-MM-dd HH:mm", seconds);
    }

    /**
     * For example "2018年08月06日 周一".
     */
    public static String formatDateWithWeekday(long seconds) {
        // Both parts are computed from the same seconds value, so the weekday always belongs to
        // the printed date.
        return formatChineseDate(seconds) + " " + getWeekday(seconds);
    }

    /**
     * For example "2018/08/06".
     */
    public static String formatSlashDate(long seconds) {
        return format("yyyy/MM/dd", seconds);
    }
}
