/*
 * Builds localized one-line labels for day length, sunrise and sunset from
 * momentModel.day.sunRiseSetTime, which must be non-null or the !! throws. A time of 0 counts as
 * absent, and the label then ends with the lowercased translation of "Absent".
 */
package yo.lib.model.location.moment

import java.util.Locale
import core.lib.RsSystemContext
import rs.lib.mp.astro.SunRiseSetTime
import rs.lib.mp.locale.Translator
import rs.lib.mp.time.DateUtils
import rs.lib.mp.time.TimeFormatter
import rs.lib.mp.time.TimeUtils

object MomentModelUtil {
    @JvmStatic
    fun formatDayLength(momentModel: MomentModel): String {
        val title = Translator.translate("Day Length")
        val sunRiseSetTime: SunRiseSetTime? = momentModel.day.sunRiseSetTime
        val sunriseTime = sunRiseSetTime!!.getSunriseTime()
        val sunsetTime = momentModel.day.sunRiseSetTime!!.getSunsetTime()
        return if (sunriseTime != 0L && sunsetTime != 0L) {
            // Only hours and minutes count, so seconds are dropped.
            val sunriseMinutes = (TimeUtils.getHours(sunriseTime) * 60).toFloat() +
                    TimeUtils.getMinutes(
                        sunriseTime
                    )
            val sunsetMinutes = (TimeUtils.getHours(sunsetTime) * 60).toFloat() +
                    TimeUtils.getMinutes(
                        sunsetTime
                    )
            // Adding 1440 before the modulo keeps the result in 0..1439 when sunset's clock time
            // is earlier than sunrise's. Example: sunrise 6:30 (390) and sunset 20:15 (1215) give
            // 825 minutes, 13.75 hours; sunrise 22:00 (1320) and sunset 2:00 (120) give 240
            // minutes.
            val dayLengthMinutes = (sunsetMinutes + 1440 - sunriseMinutes) % 1440
            val dayLengthHours = dayLengthMinutes / 60f
            "$title ${DateUtils.formatHours(dayLengthHours)}"
        } else {
            "$title " + Translator.translate("Absent").lowercase(Locale.getDefault())
        }
    }

    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        val title = Translator.translate("Sunrise")
        val sunRiseSetTime: SunRiseSetTime? = momentModel.day.sunRiseSetTime
        val time = sunRiseSetTime!!.getSunriseTime()
        // Formats in the system context locale as 12-hour time without seconds.
        return if (time != 0L) {
            "$title ${
                TimeFormatter.formatTime(
                    RsSystemContext.geti().getLocale(),
                    time, show24 = false, showSeconds = false
                )
            }"
        } else {
            "$title " + Translator.translate("Absent").lowercase(Locale.getDefault())
        }
    }

    @JvmStatic
    fun formatSunset(momentModel: MomentModel): String {
        val title = Translator.translate("Sunset")
        val sunRiseSetTime: SunRiseSetTime? = momentModel.day.sunRiseSetTime
        val time = sunRiseSetTime!!.getSunsetTime()
        // Same format as formatSunrise, applied to the sunset time.
        return if (time != 0L) {
            "$title ${
                TimeFormatter.formatTime(
                    RsSystemContext.geti().getLocale(),
                    time, show24 = false, showSeconds = false
                )
            }"
        } else {
            "$title " + Translator.translate("Absent").lowercase(Locale.getDefault())
        }
    }
}
