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
        // Throws if sunRiseSetTime is null. A time of 0 is shown as "Absent".
        val time1 = sunRiseSetTime!!.getSunriseTime()
        val time2 = momentModel.day.sunRiseSetTime!!.getSunsetTime()
        return if (time1 != 0L && time2 != 0L) {
            // hours1 and hours2 hold minutes since midnight.
            val hours1 = (TimeUtils.getHours(time1) * 60).toFloat() +
                    TimeUtils.getMinutes(
                        time1
                    )
            val hours2 = (TimeUtils.getHours(time2) * 60).toFloat() +
                    TimeUtils.getMinutes(
                        time2
                    )
            // Adding 1440 handles a sunset that falls after midnight. For example, sunrise 22:00
            // (1320) and sunset 02:00 (120) give (120 + 1440 - 1320) % 1440 = 240 minutes, which
            // is 4.0 hours.
            val h = (hours2 + 1440 - hours1) % 1440
            val value = h / 60f
            "$title ${DateUtils.formatHours(value)}"
        } else {
            "$title " + Translator.translate("Absent").lowercase(Locale.getDefault())
        }
    }

    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        val title = Translator.translate("Sunrise")
        val sunRiseSetTime: SunRiseSetTime? = momentModel.day.sunRiseSetTime
        // Throws if sunRiseSetTime is null. A time of 0 means there is no sunrise and prints
        // "Absent".
        val time = sunRiseSetTime!!.getSunriseTime()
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
        // Throws if sunRiseSetTime is null. A time of 0 means there is no sunset and prints
        // "Absent".
        val time = sunRiseSetTime!!.getSunsetTime()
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
