/*
 * now() combines two volatile statics, a debug freeze and a server correction, which any thread
 * can set. A local time is a GMT time plus the zone's hours. Hours, minutes and day numbers come
 * from floor arithmetic on fixed 24-hour UTC days. Year, month and weekday come from a fresh UTC
 * calendar per call. Parsing matches the whole text against a pattern, then builds the time in a
 * non-lenient calendar and subtracts any zone offset.
 */
package rs.lib.mp.time;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time helpers on long milliseconds: the clock, GMT/local shifts, calendar fields and text forms.
 * "GMT" times are UTC ms; "local" times are UTC ms shifted by a place's zone offset, so their
 * fields are read in UTC. The time 0L stands for NaN (unset) and parses/formats as such.
 */
public final class TimeUtils {
    /**
     * Every unset check compares against this value, so a real time at the epoch cannot be told
     * apart from unset.
     */
    private static final long NAN = 0L;
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;
    /**
     * Fixed 24-hour days are exact here because all the arithmetic is in UTC, which has no
     * daylight-saving shifts.
     */
    private static final long DAY = 86_400_000L;
    /** yyyy-MM-dd, then optionally [T ]HH:mm[:ss[.fff]], then optionally Z or ±hh[:]mm. */
    private static final Pattern GMT = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?"
                    + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /**
     * Volatile so a freeze set on one thread is seen by now() on every other thread.
     */
    private static volatile long debugGmt = NAN;
    /**
     * Minutes, turned into ms in now(); an int is enough because the product is computed as a
     * long.
     */
    private static volatile int gmtCorrectionMinutes;

    private TimeUtils() {
    }

    // The clock: GMT now, a fixed debug time when one is set, else the device clock plus the
    // correction learned from the server.

    public static long now() {
        // Read once into a local, so a setDebugGmt from another thread cannot change the value
        // between the test and the return.
        long debug = debugGmt;
        // With a correction of 30, for example, the device clock gains 1,800,000 ms.
        return debug != NAN ? debug : System.currentTimeMillis() + gmtCorrectionMinutes * MINUTE;
    }

    /**
     * This and the aliases below all return now().
     */
    public static long gmtNow() { return now(); }
    public static long getGmtNow() { return now(); }
    public static long getNowGmtMs() { return now(); }
    public static long getCurrentGmt() { return now(); }
    public static long currentGmt() { return now(); }
    public static long currentGmtTime() { return now(); }
    public static long currentTimeMillis() { return now(); }
    public static long currentTimeMs() { return now(); }
    public static long getCurrentTimestamp() { return now(); }

    /** Freezes now() at the given GMT; 0 returns to the real clock. */
    public static void setDebugGmt(long gmt) { debugGmt = gmt; }

    /** Minutes added to the device clock, a multiple of 30 learned from the server's time. */
    public static int getGmtCorrection() { return gmtCorrectionMinutes; }
    /**
     * Takes effect on the next now() call on any thread.
     */
    public static void setGmtCorrection(int minutes) { gmtCorrectionMinutes = minutes; }
    /** The correction as a shift of the clock's zone, for clocks drawn from the device time. */
    public static int getOffsetMinutes() { return gmtCorrectionMinutes; }
    public static int getTimeShiftMinutes() { return gmtCorrectionMinutes; }

    /** Nothing is cached between calls, so every reading is already fresh; kept for callers. */
    public static void refresh() {
    }

    // NaN

    public static boolean isNaN(long t) { return t == NAN; }
    /**
     * These aliases of isNaN all compare against NAN.
     */
    public static boolean isUnset(long t) { return t == NAN; }
    public static boolean isUndefined(long t) { return t == NAN; }
    public static boolean isInvalid(long t) { return t == NAN; }

    // GMT and local

    public static long hoursToMillis(float hours) {
        // A NaN zone counts as zero, so the local time equals GMT. The product is computed in
        // double, so 5.75 gives exactly 20,700,000 ms.
        return Float.isNaN(hours) ? 0L : Math.round(hours * (double) HOUR);
    }

    /**
     * Example: 12:00 GMT with a zone of -3.5 gives a local time whose UTC fields read 08:30.
     * localToGmt undoes the shift.
     */
    public static long gmtToLocal(long gmt, float timeZone) { return gmt + hoursToMillis(timeZone); }
    public static long toLocalTime(long gmt, float timeZone) { return gmtToLocal(gmt, timeZone); }
    public static long localToGmt(long local, float timeZone) { return local - hoursToMillis(timeZone); }

    /**
     * This and its aliases shift the current clock, debug freeze and correction included.
     */
    public static long localNow(float timeZone) { return gmtToLocal(now(), timeZone); }
    public static long localTime(float timeZone) { return localNow(timeZone); }
    public static long getLocalNow(float timeZone) { return localNow(timeZone); }
    public static long getLocalNowMs(float timeZone) { return localNow(timeZone); }
    public static long getLocalTimeNow(float timeZone) { return localNow(timeZone); }

    // Days and hours, counted in whole UTC days/hours since the epoch

    public static long dayNumber(long t) { return Math.floorDiv(t, DAY); }
    /**
     * floorDiv counts times before the epoch down, so -1 ms is day -1 and hour -1, not 0.
     */
    public static long toHours(long t) { return Math.floorDiv(t, HOUR); }
    /**
     * Called with a local time, this gives local midnight as a local time.
     */
    public static long startOfDay(long t) { return dayNumber(t) * DAY; }
    public static long getDayStart(long t) { return startOfDay(t); }
    public static long toDayStart(long t) { return startOfDay(t); }

    /** The day of t at the given time of day in decimal hours, rounded to the second. */
    public static long setTimeOfDay(long t, float hours) {
        // Hours above 24 or below 0 run into the neighbouring day. Example: 6.25 hours is 22,500
        // s, so the result is the day start plus 22,500,000 ms.
        return startOfDay(t) + Math.round(hours * 3600.0) * 1000L;
    }

    /** Whole days from b's day to a's day: positive when a is on a later day. */
    public static long deltaDays(long a, long b) { return dayNumber(a) - dayNumber(b); }
    /**
     * Only the day numbers count. 23:30 on one day and 00:30 the next are one day apart, though
     * only an hour separates them.
     */
    public static long dayDiff(long a, long b) { return deltaDays(a, b); }
    public static long compareDays(long a, long b) { return deltaDays(a, b); }

    /** Compares the dates of a and b (-1, 0, 1); without the year only month and day count. */
    public static int compare(long a, long b, boolean withYear) {
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        // Without the year, Dec 31 2023 compared with Jan 1 2024 gives 1: month 11 against month
        // 0.
        int result = withYear ? Integer.compare(ca.get(Calendar.YEAR), cb.get(Calendar.YEAR)) : 0;
        if (result == 0) result = Integer.compare(ca.get(Calendar.MONTH), cb.get(Calendar.MONTH));
        if (result == 0) result = Integer.compare(ca.get(Calendar.DAY_OF_MONTH), cb.get(Calendar.DAY_OF_MONTH));
        return result;
    }

    // Calendar fields of t, read in UTC

    public static int year(long t) { return calendar(t).get(Calendar.YEAR); }
    /** Month from 0 (January) to 11. */
    public static int month(long t) { return calendar(t).get(Calendar.MONTH); }
    /** Month from 1 (January) to 12. */
    public static int getMonth(long t) { return month(t) + 1; }
    public static int dayOfMonth(long t) { return calendar(t).get(Calendar.DAY_OF_MONTH); }
    /**
     * Day of month from 1, read in UTC.
     */
    public static int getDayOfMonth(long t) { return dayOfMonth(t); }
    /** Day of week from 1 (Sunday) to 7 (Saturday). */
    public static int dayOfWeek(long t) { return calendar(t).get(Calendar.DAY_OF_WEEK); }
    /** Day of week from 0 (Sunday) to 6 (Saturday). */
    public static int getDayOfWeek(long t) { return dayOfWeek(t) - 1; }
    /**
     * Alias of getDayOfWeek, 0 for Sunday.
     */
    public static int getWeekDay(long t) { return getDayOfWeek(t); }
    /**
     * floorMod keeps times before the epoch in range, so t = -1 gives hour 23. The minute and
     * second readers below work the same way.
     */
    public static int getHours(long t) { return (int) (Math.floorMod(t, DAY) / HOUR); }
    public static int getMinutes(long t) { return (int) (Math.floorMod(t, HOUR) / MINUTE); }
    public static int getSeconds(long t) { return (int) (Math.floorMod(t, MINUTE) / 1000L); }
    /**
     * Example: 13:30 gives 13.5.
     */
    public static float getDecimalHours(long t) { return Math.floorMod(t, DAY) / (float) HOUR; }

    /** Midnight UTC of a date; month from 1 (January) to 12. */
    public static long fromDate(int year, int month, int day) { return toTimestamp(year, month, day, 0, 0, 0); }

    /** UTC ms of a date and time; month from 1 (January) to 12. */
    public static long toTimestamp(int year, int month, int day, int hours, int minutes, int seconds) {
        Calendar c = CalendarFactory.create();
        // clear() zeroes the milliseconds and other leftover fields, so the result is a whole
        // second. The calendar stays lenient, so month 13 rolls into January of the next year and
        // day 0 gives the last day of the month before.
        c.clear();
        c.set(year, month - 1, day, hours, minutes, seconds);
        return c.getTimeInMillis();
    }

    // Text: the server's form "yyyy-MM-ddTHH:mm:ss" (UTC, no zone letter) and log forms

    /** Reads "yyyy-MM-dd[THH:mm[:ss[.fff]]][Z|±hh:mm]" as GMT; null or bad text gives NaN. */
    public static long parseGmt(String text) {
        // Null gives NaN, not an exception.
        if (text == null) return NAN;
        // The text is trimmed and must match as a whole. Groups 1 to 3 are the date, 4 to 6 the
        // time, 7 the fraction and 8 the zone.
        Matcher m = GMT.matcher(text.trim());
        if (!m.matches()) return NAN;
        Calendar c = CalendarFactory.create();
        c.clear();
        // Non-lenient, so a date such as "2023-02-30" makes getTimeInMillis throw instead of
        // rolling over.
        c.setLenient(false);
        try {
            // Missing time groups read as 0, so date-only text gives midnight. The month goes in
            // from 0.
            c.set(number(m, 1), number(m, 2) - 1, number(m, 3), number(m, 4), number(m, 5), number(m, 6));
            String fraction = m.group(7);
            // The fraction is padded and cut to milliseconds: ".5" gives 500, ".12" gives 120 and
            // ".123456" gives 123.
            long ms = fraction == null ? 0 : Long.parseLong((fraction + "00").substring(0, 3));
            // An offset ahead of UTC is subtracted, so "10:00+02:00" gives 08:00 GMT.
            return c.getTimeInMillis() + ms - zoneOffset(m.group(8));
        } catch (IllegalArgumentException e) {
            return NAN;
        }
    }

    /**
     * These aliases all parse as parseGmt.
     */
    public static long parseTime(String text) { return parseGmt(text); }
    public static long parseIso(String text) { return parseGmt(text); }
    public static long parseTimestamp(String text) { return parseGmt(text); }

    /** Writes t as "yyyy-MM-ddTHH:mm:ss" in UTC; NaN (0) writes the epoch, which reads back as NaN. */
    public static String formatGmt(long t) { return format(t, "%04d-%02d-%02dT%02d:%02d:%02d"); }
    /**
     * These aliases all write the parseGmt form.
     */
    public static String formatTime(long t) { return formatGmt(t); }
    public static String formatIso(long t) { return formatGmt(t); }
    public static String formatTimestamp(long t) { return formatGmt(t); }

    /** "yyyy-MM-dd" of t. */
    public static String formatDate(long t) { return format(t, "%04d-%02d-%02d"); }

    /** "yyyy-MM-dd HH:mm:ss" of t for logs, "NaN" for NaN. */
    public static String formatDateTime(long t) { return isNaN(t) ? "NaN" : format(t, "%04d-%02d-%02d %02d:%02d:%02d"); }
    /**
     * These aliases all give the log form.
     */
    public static String formatForLog(long t) { return formatDateTime(t); }
    public static String formatReadable(long t) { return formatDateTime(t); }
    public static String gmtToString(long t) { return formatDateTime(t); }
    public static String timeToString(long t) { return formatDateTime(t); }

    /** A span of ms multiplied by scale, rounded. */
    public static long scaleWeather(long durationMs, float scale) { return Math.round(durationMs * (double) scale); }

    /** A span of ms as duration text, e.g. "3 h"; null for no span (zero or less). */
    public static String formatWeather(long durationMs) {
        // Milliseconds are truncated to seconds: 5,400,000 ms gives 5400 s, "1 h". Zero or less
        // gives null rather than "0 sec".
        return durationMs <= 0 ? null : TimeFormat.formatDuration(durationMs / 1000L);
    }

    /**
     * A new calendar per call, so calls on different threads never share one.
     */
    private static Calendar calendar(long t) {
        Calendar c = CalendarFactory.create();
        c.setTimeInMillis(t);
        return c;
    }

    private static String format(long t, String pattern) {
        Calendar c = calendar(t);
        // Month is moved to 1-based. All six fields are always passed, and a shorter pattern such
        // as the date-only one uses only the first three.
        return String.format(Locale.US, pattern, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    private static int number(Matcher m, int group) {
        String s = m.group(group);
        // An optional group that did not match reads as 0.
        return s == null ? 0 : Integer.parseInt(s);
    }

    /** Offset in ms of "Z", "+hh", "+hhmm" or "+hh:mm"; none means UTC. */
    private static long zoneOffset(String zone) {
        // No zone, or "Z", means the text is already UTC.
        if (zone == null || zone.equals("Z")) return 0L;
        // The sign and colon are stripped. "+05:30" becomes "0530", which gives 5 h 30 min, and
        // "-03" becomes "03", which gives -3 h. The pattern guarantees two hour digits.
        String digits = zone.substring(1).replace(":", "");
        long ms = Integer.parseInt(digits.substring(0, 2)) * HOUR
                + (digits.length() > 2 ? Integer.parseInt(digits.substring(2)) * MINUTE : 0L);
        return zone.charAt(0) == '-' ? -ms : ms;
    }
}
