/*
 * Reads a long from text, first as a number and then as an ISO time through TimeUtils, and writes
 * it as decimal digits.
 */
package rs.lib.mp.convert;

import rs.lib.mp.time.TimeUtils;

/**
 * Long values as text: a plain number, or a time in the server's ISO form, which gives its UTC
 * milliseconds.
 */
public final class LongConverter {
    private LongConverter() {
    }

    /** The number in the text, or the time it names; 0 when it is neither. */
    public static long parse(String s) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. Text that is no long falls
            // through to parseIso.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return TimeUtils.parseIso(s.trim());
        }
    }

    public static String format(long v) {
        return Long.toString(v);
    }
}
