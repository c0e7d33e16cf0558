/*
 * Holds a forecast weather record as a chain of WeatherInterval objects parsed from JSON, and
 * writes it back in the same shape. parseJson reads the url, provider tag, link and update time
 * from one object and the interval array from a second. It skips entries marked unknown or without
 * a start, links each interval to the next and ends each one at the next start; the last interval
 * ends at its own "finish". Interval objects come from a reusable cache that tailIndex walks
 * through. writeModel and fillIntervalsJson serialize the list so loadFromJson can read it back.
 */
package app.weather.cache2

import app.weather.cache.WeatherInterval
import app.weather.cache.precipitationIntensity
import app.weather.model.Link
import app.yo.data.KeyedStringDataEntity
import app.yo.data.LongDataEntity
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import app.core.AppLog
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.ErrorReporter
import rs.lib.mp.time.TimeRange
import rs.lib.mp.time.TimeUtils

class ForecastWeather2(locationId: String, requestId: String, providerId: String) : WeatherRecord(locationId, requestId, providerId) {
    private var url: String? = null
    private var updateTime: LongDataEntity? = null
    var forecastIntervals: MutableList<WeatherInterval> = ArrayList()
        private set
    var link: Link? = null
        private set

    /**
     * Returns 0 when no update time has been loaded.
     */
    fun getUpdateTime(): Long = updateTime?.longValue ?: 0L
    /**
     * Pool of WeatherInterval objects that createInterval hands out in order instead of allocating
     * new ones each time.
     */
    private var intervalCache = ArrayList<WeatherInterval>()
    /**
     * Index of the next cache slot nextCachedInterval will hand out; the slots before it have
     * already been given out.
     */
    private var tailIndex = 0
    var endTime: Long = 0
        private set
    /**
     * Span from the first interval's start to the last interval's end, set only when both times
     * are defined.
     */
    private var validRange: TimeRange? = null
    /**
     * Raw "finish" string of the intervals object, written back both on the last interval and on
     * the intervals object.
     */
    private var finishTime: String? = null

    /**
     * Writes each interval's formatted start plus its weather model. Only the last one gets
     * "finish", because the end of every earlier interval is the next one's start.
     */
    private fun fillIntervalsJson(intervalsList: MutableList<JsonElement>) {
        val l = forecastIntervals.size
        for (i in 0 until l) {
            val interval = forecastIntervals[i]
            val intervalJson = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(intervalJson, "start", TimeUtils.formatTime(interval.startTime))
            interval.weather.writeModel(intervalJson)
            if (i == l - 1) {
                JsonHelper.putString(intervalJson, "finish", finishTime)
            }
            val intervalValue = JsonObject(intervalJson)
            intervalsList.add(intervalValue)
        }
    }

    /**
     * json supplies the metadata and json2 supplies the intervals. When json is null, or there is
     * no interval array, the method returns early and the previous intervals stay in place.
     */
    private fun parseJson(json: JsonObject?, json2: JsonObject?) {
        var lastInterval: JsonObject? = null
        if (json == null) return
        val urlElement = json.getPrimitiveOrNull("url")
        url = urlElement?.contentOrNull
        tag = JsonHelper.getString(JsonHelper.getJsonObject(json, "provider"), "id")
        val linkJson = JsonHelper.getJsonObject(json, "link")
        val link = Link()
        link.readJson(linkJson)
        this.link = link

        updateTime = LongDataEntity().apply {
            load(JsonHelper.getJsonObject(json, "updateTime"))
        }

        val intervalsJson = JsonHelper.getJsonObject(json2, "intervals")
        val intervals = JsonHelper.getArray(intervalsJson, "interval") ?: return

        val newIntervals = ArrayList<WeatherInterval>()
        var prevInterval: WeatherInterval? = null
        var isFirst = true
        val l = intervals.size
        for (i in 0 until l) {
            // The cast requires every array element to be an object; any other element throws
            // ClassCastException.
            lastInterval = intervals[i] as JsonObject
            // Entries flagged "unknown" are skipped before createInterval runs, so they use no
            // cache slot.
            val unknownValue = JsonHelper.getString(lastInterval, "unknown")
            if (unknownValue != null) {
                continue
            }
            // A cache slot is taken before the start check below, so an entry with an undefined
            // start still uses up a slot.
            val interval = createInterval(lastInterval)
            interval.source = id
            interval.offsetMs = updateTime?.longValue ?: 0L
            val startTime = interval.startTime
            if (TimeUtils.isUndefined(startTime)) {
                continue
            }
            // For example, a previous start of 00:00 and a current start of 03:00 give 10,800,000
            // ms. The value is used only when prevInterval exists.
            val intervalGap = startTime - (prevInterval?.startTime ?: 0)
            if (prevInterval != null) {
                // Gaps over 24 hours (86,400,000 ms) are reported unless the provider is "owm".
                // Parsing continues either way.
                if (intervalGap > 24 * 3600000
                    && providerId != "owm"
                ) {
                    ErrorReporter.setString("url", url)
                    ErrorReporter.setString("interval.start", TimeUtils.formatForLog(startTime))
                    ErrorReporter.setString("prevInterval.start", TimeUtils.formatForLog(prevInterval.startTime))
                    ErrorReporter.setString("location", locationId)
                    ErrorReporter.setString("provider", providerId)
                    ErrorReporter.report(IllegalStateException("unexpectedly long interval"))
                }
                // The previous interval ends where this one starts. If starts are out of order,
                // that end falls before its start, so the previous interval is dropped from the
                // list and reported.
                prevInterval.endTime = startTime
                if (prevInterval.endTime < prevInterval.startTime) {
                    newIntervals.remove(prevInterval)
                    ErrorReporter.setString("url", url)
                    ErrorReporter.setString("json", JsonHelper.toPrettyString(json))
                    ErrorReporter.setInt("index", i)
                    ErrorReporter.setString("provider", providerId)
                    ErrorReporter.setString("from", TimeUtils.formatForLog(prevInterval.startTime))
                    ErrorReporter.setString("to", TimeUtils.formatForLog(prevInterval.endTime))
                    ErrorReporter.report(IllegalStateException("ForecastWeatherRecord interval, from > to"))
                }
                prevInterval.next = interval
                if (isFirst) {
                    isFirst = false
                }
            }
            prevInterval = interval
            newIntervals.add(interval)
        }
        // Stops when the array had no entries or every entry was skipped.
        if (lastInterval == null || newIntervals.isEmpty()) return
        val firstInterval = newIntervals[0]
        if (prevInterval != null) {
            // The last kept interval has no successor, so its end comes from its own "finish" key.
            prevInterval.endTime = TimeUtils.parseTime(JsonHelper.getString(lastInterval, "finish"))
        } else {
            prevInterval = firstInterval
        }
        // The list is replaced even if the check below fails. In that case validRange, finishTime,
        // endTime and hasWeatherModel keep their earlier values.
        forecastIntervals = newIntervals
        if (TimeUtils.isUndefined(firstInterval.startTime) || TimeUtils.isUndefined(prevInterval.endTime)) {
            AppLog.log("ForecastWeather.update(), start or end time is missing")
            return
        }
        validRange = TimeRange(firstInterval.startTime, prevInterval.endTime)
        finishTime = JsonHelper.getString(intervalsJson, "finish")
        // endTime comes from the intervals-level "finish", which is a different key from the last
        // interval's own "finish" read above.
        endTime = TimeUtils.parseTime(finishTime)
        hasWeatherModel = true
    }

    // Reuses an interval from the cache, or creates and caches a new one
    private fun nextCachedInterval(): WeatherInterval {
        var result: WeatherInterval
        if (tailIndex < intervalCache.size) {
            result = intervalCache[tailIndex]
            // Clears the link left over from the slot's earlier use, so a reused interval does not
            // point into an old chain.
            result.next = null
        } else {
            result = WeatherInterval()
            intervalCache.add(result)
        }
        tailIndex++
        return result
    }

    private fun createInterval(intervalJson: JsonObject): WeatherInterval {
        var interval = nextCachedInterval()
        // A missing start throws and aborts the whole parse, unlike an undefined start, which
        // parseJson just skips.
        val startText = JsonHelper.getString(intervalJson, "start") ?: throw RuntimeException("start missing, n...\n${JsonHelper.toPrettyString(intervalJson)}")
        interval.startTime = TimeUtils.parseTime(startText)
        val weather = interval.weather
        weather.load(intervalJson)
        val precipitationJson = JsonHelper.getJsonObject(intervalJson, "sky/precipitation")
        if (precipitationJson != null) {
            val sky = weather.sky
            val precipitation = sky.precipitation
            val precipitationAmountJson = JsonHelper.getJsonObject(precipitationJson, "amount")
            if (precipitationAmountJson != null) {
                val value = JsonHelper.getString(precipitationAmountJson, "value")
                if (value != null) {
                    // The key is checked for presence first; a NaN float result leaves rate and
                    // intensity untouched.
                    val rate = JsonHelper.getFloat(precipitationAmountJson, "value")
                    if (!rate.isNaN()) {
                        // The intensity is derived from the amount only when load did not already
                        // set one, so an intensity given in the JSON wins.
                        if (precipitation.intensity == null) {
                            val intensity = precipitationIntensity(rate)
                            precipitation.intensity = intensity
                        }
                        precipitation.rate = rate
                    }
                }
            }
        }
        weather.reset()
        return interval
    }

    fun loadFromJson(json: JsonObject?) {
        parseJson(json, json)
    }

    /**
     * A null json2 falls back to json, so one object can carry both the metadata and the
     * intervals.
     */
    fun loadFromJsonPair(json: JsonObject?, json2: JsonObject?) {
        parseJson(json, json2 ?: json)
    }

    fun setUrl(value: String?) {
        url = value
    }

    /**
     * Returns a copy of this record. The lists are new ArrayLists that hold the same
     * WeatherInterval objects, and link and updateTime are shared; only validRange is rebuilt as a
     * new object.
     */
    override fun createEmpty(): WeatherRecord {
        val data = ForecastWeather2(locationId, id, providerId)
        data.forecastIntervals = ArrayList(forecastIntervals)
        data.tag = tag
        data.link = link
        data.endTime = endTime
        data.updateTime = updateTime
        data.validRange = validRange?.let { TimeRange(it.start, it.end) }
        data.tailIndex = tailIndex
        // The copy's cache holds the same interval objects as this record's cache, starting at the
        // same tailIndex.
        data.intervalCache = ArrayList(intervalCache)
        data.finishTime = finishTime
        data.url = url
        return data
    }

    override fun readModel(json: JsonObject?) {
        loadFromJson(json)
    }

    override fun toString(): String {
        return super.toString() + ": location=" + locationId + ", request=" + id + ", provider=" + providerId +
            ", hasWeather=" + !forecastIntervals.isEmpty()
    }

    /**
     * Writes the keys parseJson reads (provider, link, updateTime, intervals with finish, and
     * url), so the output can be fed to loadFromJson. Link and updateTime are left out when null.
     */
    override fun writeModel(map: MutableMap<String, JsonElement>) {
        val provider = KeyedStringDataEntity(providerId, "id")
        JsonHelper.putElement(map, "provider", provider.toJson())
        if (link != null) {
            JsonHelper.putElement(map, "link", link!!.toJson())
        }
        if (updateTime != null) {
            JsonHelper.putElement(map, "updateTime", updateTime!!.toJson())
        }

        JsonHelper.putString(map, "format", "intervals")
        val intervalsList: MutableList<JsonElement> = ArrayList()
        fillIntervalsJson(intervalsList)
        val intervalsValue = LinkedHashMap<String, JsonElement>()
        JsonHelper.putArray(intervalsValue, "interval", JsonArray(intervalsList))
        JsonHelper.putString(intervalsValue, "finish", finishTime)
        JsonHelper.putElement(map, "intervals", JsonObject(intervalsValue))
        val urlJson = url
        JsonHelper.putString(map, "url", urlJson)
    }
}
