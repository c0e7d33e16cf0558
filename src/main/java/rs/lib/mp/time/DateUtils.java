/*
 * Holds two static helpers. One gives a day-of-year offset from a cumulative month table, with a
 * leap-year correction. The other formats decimal hours as hours and minutes.
 */
package rs.lib.mp.time;

import java.util.Locale;

/**
 * Date helpers that work on calendar numbers rather than on times.
 */
public final class DateUtils {
    /**
     * Days before each month in a 365-day year, January first.
     */
    private static final int[] MONTH_START = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private DateUtils() {
    }

    /** Days from January 1 to the first day of the month (1 = January) in that year. */
    public static int getMonthStartDay(int month, int year) {
        if (month < 1 || month > 12) throw new IllegalArgumentException("month=" + month);
        boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        // Example: March 2024 gives 59 + 1 = 60. March 2100 is not a leap year and gives 59.
        return MONTH_START[month - 1] + (leap && month > 2 ? 1 : 0);
    }

    /** Decimal hours as "h:mm", e.g. 4.5 is "4:30"; NaN is "?". */
    public static String formatHours(float hours) {
        if (Float.isNaN(hours)) return "?";
        // Rounds to the nearest minute. For example, 1.999 hours is 119.94 minutes, which rounds
        // to 120 and gives "2:00".
        long minutes = Math.round(hours * 60.0);
        return String.format(Locale.US, "%d:%02d", minutes / 60, Math.abs(minutes % 60));
    }
}
