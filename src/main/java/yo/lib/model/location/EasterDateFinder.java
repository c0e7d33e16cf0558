/*
 * Computes Easter Sunday from the year with integer arithmetic only. find picks the Western or
 * Orthodox formula, and each gives a month and day that TimeUtils.fromDate turns into ms.
 */
package yo.lib.model.location;

import rs.lib.mp.time.TimeUtils;

/**
 * Finds Easter Sunday: the Western (Catholic) date by the Anonymous Gregorian algorithm, the
 * Orthodox one by Meeus' Julian algorithm moved to the Gregorian calendar.
 */
public final class EasterDateFinder {
    private EasterDateFinder() {
    }

    /** Easter Sunday of the year as UTC midnight ms of its Gregorian date. */
    public static long find(int year, boolean isCatholic) {
        return isCatholic ? findCatholic(year) : findOrthodox(year);
    }

    private static long findCatholic(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        // Worked example, 2024: h = 4, l = 5 and m = 0. Then 4 + 5 + 114 = 123 gives month 123 /
        // 31 = 3 and day 123 % 31 + 1 = 31, so March 31.
        int day = (h + l - 7 * m + 114) % 31 + 1;
        return TimeUtils.fromDate(year, month, day);
    }

    private static long findOrthodox(int year) {
        int a = year % 4;
        int b = year % 7;
        int c = year % 19;
        int d = (19 * c + 15) % 30;
        int e = (2 * a + 4 * b - d + 34) % 7;
        int month = (d + e + 114) / 31;
        // Example, 2024: d = 25 and e = 6, so 145 gives Julian April 22. The lag of 20 - 5 - 2 =
        // 13 days moves it to Gregorian May 5.
        int day = (d + e + 114) % 31 + 1;
        // The Julian calendar lags the Gregorian one by 13 days in 1900-2099; Easter is always
        // past March 1, where the lag of a century year changes.
        int lag = year / 100 - year / 400 - 2;
        return TimeUtils.fromDate(year, month, day) + lag * 86_400_000L;
    }
}
