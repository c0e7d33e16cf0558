/*
 * Takes the English names from Locale.US, so the lookup keys never depend on the device locale,
 * and maps each one through RsLocale.get.
 */
package rs.lib.mp.locale;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Month and weekday names, English keys translated through RsLocale. */
public final class CalendarNames {
    private CalendarNames() {
    }

    /** January first. */
    public static List<String> getMonthNames() {
        // getMonths has 13 entries, the last for a thirteenth month; copyOf keeps January to
        // December.
        return translate(Arrays.copyOf(DateFormatSymbols.getInstance(Locale.US).getMonths(), 12));
    }

    /** Sunday first. */
    public static List<String> getWeekdayNames() {
        // getWeekdays is indexed from 1 (Sunday) to 7 (Saturday), with 0 unused.
        return translate(Arrays.copyOfRange(DateFormatSymbols.getInstance(Locale.US).getWeekdays(), 1, 8));
    }

    public static List<String> monthNames() {
        return getMonthNames();
    }

    public static List<String> weekdayNames() {
        return getWeekdayNames();
    }

    private static List<String> translate(String[] keys) {
        List<String> names = new ArrayList<>();
        for (String key : keys) names.add(RsLocale.get(key));
        return names;
    }
}
