/*
 * Hands out a new Gregorian calendar in UTC on every call, so each caller can set and read its own
 * calendar without sharing one.
 */
package rs.lib.mp.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Makes the calendars the time helpers read fields with: Gregorian and in UTC, so the fields of a
 * "local" (zone-shifted) time are its wall-clock fields.
 */
public final class CalendarFactory {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private CalendarFactory() {
    }

    public static Calendar create() {
        // Locale.US fixes the week rules, so they do not change with the device locale.
        return new GregorianCalendar(UTC, Locale.US);
    }
}
