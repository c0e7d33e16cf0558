/*
 * Converts zone offsets between float hours and "hh:mm" text. parse() tries the hours-and-minutes
 * pattern first and falls back to Float.parseFloat(). format() works in whole minutes, so it gives
 * back any "hh:mm" offset that parse() reads.
 */
package rs.lib.time;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time zones as float hours east of GMT and their text form "hh:mm", as the location server sends
 * them in "e_time_zone": "01:00", "-08:00", "05:30".
 */
public final class TimeZoneHelper {
    /**
     * An optional sign, one or two hour digits, then optional two minute digits with or without a
     * colon, so "-0830" reads as -8.5.
     */
    private static final Pattern HOURS_MINUTES = Pattern.compile("([+-])?(\\d{1,2})(?::?(\\d{2}))?");
    /** The widest offsets java.time allows. */
    private static final float MAX_HOURS = 18;

    private TimeZoneHelper() {
    }

    /**
     * Reads "[+-]hh[:mm]" (also "hhmm" and decimal hours like "5.5") as hours; null, bad text or an
     * offset beyond 18 hours gives NaN.
     */
    public static float parse(String text) {
        if (text == null) return Float.NaN;
        String s = text.trim();
        float hours;
        Matcher m = HOURS_MINUTES.matcher(s);
        if (m.matches()) {
            int minutes = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            // Minutes of 60 and up, as in "07:75", are rejected.
            if (minutes >= 60) return Float.NaN;
            hours = Integer.parseInt(m.group(2)) + minutes / 60f;
            // The sign is applied after the minutes are added, so "-05:30" gives -5.5, not -4.5.
            if ("-".equals(m.group(1))) hours = -hours;
        } else {
            try {
                hours = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                return Float.NaN;
            }
        }
        // A parsed "NaN" or "Infinity" also ends as NaN, because both fail this comparison.
        return Math.abs(hours) <= MAX_HOURS ? hours : Float.NaN;
    }

    /** Writes hours as "hh:mm", with "-" for zones west of GMT and no sign otherwise; NaN gives null. */
    public static String format(float hours) {
        if (Float.isNaN(hours) || Float.isInfinite(hours)) return null;
        // Rounds to the nearest minute: -0.001 hours is 0 minutes and prints "00:00" with no sign.
        int minutes = Math.round(hours * 60);
        int abs = Math.abs(minutes);
        return String.format(Locale.ROOT, "%s%02d:%02d", minutes < 0 ? "-" : "", abs / 60, abs % 60);
    }
}
