/*
 * Builds display text with RsLocale templates. Each template is the English text with a "{0}"
 * slot, which is replaced after lookup. Dates are put together from strings the caller has already
 * formatted, and zone offsets are rounded to whole minutes.
 */
package rs.lib.mp.time;

import java.util.Locale;

import rs.lib.mp.locale.RsLocale;

/**
 * Human texts about time: durations, ages, dates from names, and GMT zone labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** A duration in seconds in its largest whole unit: "45 sec", "12 min", "3 h", "2 d". */
    public static String formatDuration(long seconds) {
        // Negative ages are clamped to zero and show as "0 sec".
        long s = Math.max(0L, seconds);
        if (s < 60) return unit("{0} sec", s);
        // Each unit is truncated, not rounded. For example, 119 s gives "1 min" and 7199 s gives
        // "1 h".
        if (s < 3600) return unit("{0} min", s / 60);
        if (s < 86400) return unit("{0} h", s / 3600);
        return unit("{0} d", s / 86400);
    }

    /** An age in seconds, e.g. "12 min ago". */
    public static String formatAgo(long seconds) {
        return RsLocale.get("{0} ago").replace("{0}", formatDuration(seconds));
    }

    /** "Mon, Dec 13" for English, "Mon, 13 Dec" for other languages. */
    public static String formatDate(String month, String weekday, String day, String language) {
        // A null language uses the non-English order.
        boolean english = language != null && language.toLowerCase(Locale.US).startsWith("en");
        return weekday + ", " + (english ? month + " " + day : day + " " + month);
    }

    /** A zone offset in hours as "GMT+3", "GMT-3:30" or "GMT" for zero. */
    public static String formatGmtZone(float hours) {
        if (Float.isNaN(hours)) return "GMT";
        // The offset is rounded to whole minutes. For example, 5.75 gives 345 minutes, "GMT+5:45",
        // and -3.5 gives -210, "GMT-3:30". Offsets under half a minute give "GMT".
        long minutes = Math.round(hours * 60.0);
        if (minutes == 0) return "GMT";
        long abs = Math.abs(minutes);
        String s = "GMT" + (minutes < 0 ? "-" : "+") + abs / 60;
        return abs % 60 == 0 ? s : s + String.format(Locale.US, ":%02d", abs % 60);
    }

    private static String unit(String key, long value) {
        // A translated template must keep "{0}" for the number to appear in the text.
        return RsLocale.get(key).replace("{0}", Long.toString(value));
    }
}
