/*
 * Shifts the timestamps in current-weather and forecast JSON so that debug data looks fresh. Each
 * function copies the input objects into mutable maps, parses GMT strings with TimeUtils, adds one
 * computed offset to every time field it touches and returns a new JsonObject. Required objects
 * that are absent raise IllegalStateException.
 */
package yo.lib.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.time.TimeUtils

object DebugWeatherUtil {

    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, forecastValidAt: Long): JsonObject {
        val current = json.toMutableMap()

        // This offset moves the observation time onto forecastValidAt. For example, an observation
        // at 11:30 and forecastValidAt 12:00 give 30 minutes, so a downloadTime of 11:35 becomes
        // 12:05; observationTime itself is left unchanged.
        val obsDelta = forecastValidAt - TimeUtils.parseGmt(JsonHelper.getString(JsonHelper.getObject(json, "observationTime"), "value"))

        val updateTime = TimeUtils.formatGmt(TimeUtils.parseGmt(JsonHelper.getString(json, "downloadTime")) + obsDelta)
        JsonHelper.setString(current, "downloadTime", updateTime)

        // Despite its name, this holds the shifted updateTime value, not an offset.
        val forecastDelta = TimeUtils.parseGmt(JsonHelper.getString(JsonHelper.getObject(json, "updateTime"), "value")) + obsDelta

        val forecastT = JsonHelper.getObject(json, "updateTime")?.toMutableMap() ?: throw IllegalStateException("Required value was null.")
        JsonHelper.setString(forecastT, "value", TimeUtils.formatGmt(forecastDelta))
        current["updateTime"] = JsonObject(forecastT)
        return JsonObject(current)
    }

    @JvmStatic
    fun adjustForecastDomStartTime(forecastSrc: JsonObject?, timeZone: Float): JsonObject? {
        // A null forecast passes through as null.
        if (forecastSrc == null) return null

        val forecast = forecastSrc.toMutableMap()

        val intervals = JsonHelper.getObject(forecastSrc, "intervals") ?: throw IllegalStateException("Required value was null.")
        val weatherT = intervals.toMutableMap()
        forecast["intervals"] = JsonObject(weatherT)

        val weather = JsonHelper.getArray(intervals, "interval") ?: throw IllegalStateException("Required value was null.")
        val concatWeather = weather.toMutableList()
        // The interval list is rebuilt from empty, and the loop below adds each shifted entry to
        // it.
        concatWeather.clear()
        JsonHelper.setElement(weatherT, "interval", JsonArray(concatWeather))

        // This needs at least one interval, and every element must be a JSON object; the first
        // interval's start anchors the offset.
        val firstWeatherStart = TimeUtils.parseGmt(JsonHelper.getString(weather[0] as JsonObject, "start"))
        val serverForecastTime = TimeUtils.toDayStart(TimeUtils.getLocalTimeNow(timeZone)) - TimeUtils.toDayStart(firstWeatherStart)

        // The offset is the difference between toDayStart of the local now and toDayStart of the
        // first start, minus the zone offset in ms. For example, a gap of 172800000 with timeZone
        // 2.5 (9000000) gives 163800000.
        val forecastDelta = serverForecastTime - (timeZone * 3_600_000L).toLong()

        for (i in weather.indices) {
            val elem = weather[i] as JsonObject

            val start = TimeUtils.parseGmt(JsonHelper.getString(elem, "start")) + forecastDelta
            val intervalT = elem.toMutableMap()
            JsonHelper.setString(intervalT, "start", TimeUtils.formatGmt(start))
            concatWeather.add(JsonObject(intervalT))

            // finish is optional for each interval and is shifted only when present.
            if (JsonHelper.getString(elem, "finish") != null) {
                val finish = TimeUtils.parseGmt(JsonHelper.getString(elem, "finish")) + forecastDelta
                JsonHelper.setString(intervalT, "finish", TimeUtils.formatGmt(finish))
            }
        }

        // The same offset moves downloadTime, the intervals finish and the update, last-update and
        // next-update times, so the spacing between them is kept.
        JsonHelper.setString(forecast, "downloadTime", TimeUtils.formatGmt(TimeUtils.parseGmt(JsonHelper.getString(forecastSrc, "downloadTime")) + forecastDelta))
        JsonHelper.setString(weatherT, "finish", TimeUtils.formatGmt(TimeUtils.parseGmt(JsonHelper.getString(intervals, "finish")) + forecastDelta))

        val forecastStart = TimeUtils.parseGmt(JsonHelper.getString(JsonHelper.getObject(forecastSrc, "updateTime"), "value")) + forecastDelta
        val updateT = JsonHelper.getObject(forecastSrc, "updateTime")?.toMutableMap() ?: throw IllegalStateException("Required value was null.")
        JsonHelper.setString(updateT, "value", TimeUtils.formatGmt(forecastStart))
        forecast["updateTime"] = JsonObject(updateT)

        val start = TimeUtils.parseGmt(JsonHelper.getString(JsonHelper.getObject(forecastSrc, "lastUpdateTime"), "value")) + forecastDelta
        val lastUpdateT = JsonHelper.getObject(forecastSrc, "lastUpdateTime")?.toMutableMap() ?: throw IllegalStateException("Required value was null.")
        JsonHelper.setString(lastUpdateT, "value", TimeUtils.formatGmt(start))
        forecast["lastUpdateTime"] = JsonObject(lastUpdateT)

        val nextStart = TimeUtils.parseGmt(JsonHelper.getString(JsonHelper.getObject(forecastSrc, "nextUpdateTime"), "value")) + forecastDelta
        val nextUpdateT = JsonHelper.getObject(forecastSrc, "nextUpdateTime")?.toMutableMap() ?: throw IllegalStateException("Required value was null.")
        JsonHelper.setString(nextUpdateT, "value", TimeUtils.formatGmt(nextStart))
        forecast["nextUpdateTime"] = JsonObject(nextUpdateT)

        return JsonObject(forecast)
    }
}
