/*
 * Reads the hour, minute and second straight from TimeUtils' UTC arithmetic and builds the text by
 * hand. Instance methods take 12-hour or 24-hour form from is24Hour. The companion's formatTime
 * instead asks the locale's short time pattern whether it uses AM/PM. All of them share clock()
 * for the layout.
 */
package rs.lib.mp.time

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Formats times of day (fields read in UTC, so "local" times show their wall clock) as clock
 * text, in 24-hour form or in 12-hour form with AM/PM.
 */
class TimeFormatter(val is24Hour: Boolean) {

    /** "13:05" or "1:05", with ":ss" when showSeconds, and " PM" in 12-hour form when showAmPm. */
    fun formatTime(time: Long, showSeconds: Boolean, showAmPm: Boolean): String =
        clock(time, is24Hour, showSeconds, showAmPm)

    /**
     * Alias of formatTime.
     */
    fun format(time: Long, showSeconds: Boolean, showAmPm: Boolean): String =
        formatTime(time, showSeconds, showAmPm)

    /** "AM" or "PM" in 12-hour form, "" in 24-hour form. */
    fun formatAmPm(time: Long): String = if (is24Hour) "" else amPm(time)

    /** The hour alone: "13" in 24-hour form, "1" in 12-hour form. */
    fun formatHours(time: Long): String = hour(time, is24Hour).toString()

    companion object {
        /** Clock text in the locale's form (a language tag such as "en-US"), or 24-hour when show24. */
        @JvmStatic
        fun formatTime(locale: String?, time: Long, show24: Boolean, showSeconds: Boolean): String =
            clock(time, show24 || !uses12Hours(locale), showSeconds, true)

        private fun uses12Hours(locale: String?): Boolean {
            // forLanguageTag needs hyphens, so "en_US" becomes "en-US". A null or empty locale
            // falls back to the device default.
            val l = if (locale.isNullOrEmpty()) Locale.getDefault() else Locale.forLanguageTag(locale.replace('_', '-'))
            val f = DateFormat.getTimeInstance(DateFormat.SHORT, l)
            // The pattern letter 'a' is the AM/PM marker, so a pattern containing it means 12-hour
            // form. A format that is not a SimpleDateFormat counts as 24-hour.
            return f is SimpleDateFormat && f.toPattern().contains('a')
        }

        private fun hour(time: Long, is24: Boolean): Int {
            val h = TimeUtils.getHours(time)
            // Maps 0 to 12, 12 to 12 and 13 to 1.
            return if (is24) h else (h + 11) % 12 + 1
        }

        private fun amPm(time: Long): String = if (TimeUtils.getHours(time) < 12) "AM" else "PM"

        private fun clock(time: Long, is24: Boolean, showSeconds: Boolean, showAmPm: Boolean): String {
            val sb = StringBuilder()
            // The 24-hour form pads the hour ("09:05"); the 12-hour form does not ("9:05").
            sb.append(if (is24) String.format(Locale.US, "%02d", hour(time, true)) else hour(time, false).toString())
            sb.append(String.format(Locale.US, ":%02d", TimeUtils.getMinutes(time)))
            if (showSeconds) sb.append(String.format(Locale.US, ":%02d", TimeUtils.getSeconds(time)))
            // AM/PM is never added in 24-hour form, even when showAmPm is true. At 13:05:09 in
            // 12-hour form with seconds, the text is "1:05:09 PM".
            if (!is24 && showAmPm) sb.append(' ').append(amPm(time))
            return sb.toString()
        }
    }
}
