/*
 * Keeps the forecast of one location. It listens to the weather manager on the main thread and
 * reads the cached longterm record through CacheRecordsTask, plus a nowcasting record for some
 * providers, then merges them into one ordered list of intervals. When that task finishes,
 * cacheRecordsReady resets all derived state, reads the longterm record, puts the 15-minute
 * nowcasting intervals in front of the trimmed longterm ones, builds an hour grid and dispatches
 * onChange. Lookups by GMT moment try the nowcasting slots first and then the hour grid, and both
 * give indexes into the same merged list. Request and task handling is checked against the main
 * thread, while the forecast data is checked against the location's thread controller.
 */
package yo.lib.model.location.weather

import kotlinx.serialization.json.JsonObject
import lib.util.list.ListFilter
import rs.lib.mp.DebugConfig
import app.core.AppLog
import rs.lib.mp.ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObjectEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.Threads
import rs.lib.mp.time.TimeRange
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.time.Timer
import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import app.yo.data.FloatDataEntity
import app.weather.cache.MomentWeatherData
import app.weather.cache.WeatherInterval
import app.weather.cache.WeatherLoadTask
import app.weather.cache.WeatherManager
import app.weather.cache.WeatherRequest
import app.weather.cache2.ForecastWeather2
import app.weather.cache2.WeatherCache
import app.weather.cache2.WeatherLoadFromCacheTask
import app.weather.cache2.WeatherRecord
import app.weather.model.Link
import kotlin.math.floor

class ForecastWeather {
    @JvmField
    var downloadLongtermGmt = 0L
    @JvmField
    var error: RsError? = null
    /**
     * Span of the longterm intervals. fillNowcasting moves its start to the nowcasting end when it
     * trims an overlapping interval, and findFpIndexInHourGrid counts hours from this start.
     */
    var longTermGmtRange: TimeRange? = null
        private set
    private val myLocation: Location
    var myDebugJson: JsonObject? = null
    private var myFinishTime = 0L
    /**
     * Whole span of the forecast. It is the longterm range, or the nowcasting range when there is
     * no longterm forecast. Null means nothing usable was read.
     */
    private var myGmtRange: TimeRange? = null
    private val myAutoUpdater: WeatherUpdater

    /**
     * Time range covered by nowcasting
     */
    private var nowcastingGmtRange: TimeRange? = null
    /**
     * One entry per hour, starting from the first longterm interval after nowcasting. Each entry
     * is an index into myForecastIntervals, so nowcasting positions are included in the count; for
     * example, intervals 8 (12:00–15:00) and 9 (15:00–18:00) give 8, 8, 8, 9, 9, 9.
     */
    private var myHourGrid: MutableList<Long>? = null

    /**
     * Index of the last nowcasting interval, -1 if there is no nowcasting
     */
    private var myNowcastingEndIndex = 0
    private var myIsAutoUpdate = false
    /**
     * Merged list used by all lookups, with nowcasting intervals first and longterm ones after.
     * Each read replaces the whole list.
     */
    private var myForecastIntervals: List<WeatherInterval> = ArrayList()
    /**
     * Update time of the longterm record. updateExpired measures the forecast age from it, and
     * trimmed intervals carry it as offsetMs.
     */
    private var myLongtermUpdateTime = 0L

    /**
     * Provider id passed to the weather requests
     */
    private var myMainProviderId: String? = null

    /**
     * Read-only.
     */
    var weatherLink: Link = Link()
        private set

    var onChange: Signal<Event> = Signal()
    private var myLastResponseProviderId: String? = null
    private var isExpired = false
    /**
     * One-shot timer armed by updateExpired; its tick marks the forecast expired through
     * tickExpired.
     */
    private val myExpirationTimer = Timer(1000L, 1)
    val myThreadController: ThreadController
    /**
     * Scratch value reused by every findTemperatureForGmt call for the interpolation.
     */
    private val myTempYoNumber = FloatDataEntity()
    private val tickExpired: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            setExpired(true)
        }
    }
    var onNewTask: Signal<Event> = Signal()

    /**
     * Called when the cache records task finishes.
     */
    private val onWeatherUpdateFinish: Task2.Callback

    var myIsDisposed = false
    private var myDownloadDelay = 0L
    /**
     * Latest cache read task. updateWeather replaces it at once, but the previous task is
     * cancelled only when the new one starts.
     */
    var myWeatherUpdateTask: CacheRecordsTask? = null
    private val onWeatherLoadTaskLaunch: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            weatherLoadTaskLaunch(e)
        }
    }
    private val onWeatherChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            weatherChange(e)
        }
    }
    private val onGlobalProviderChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            globalProviderChange()
        }
    }

    /**
     * The weather manager subscriptions are added on the main thread, where the handlers check
     * that they run; dispose removes them the same way.
     */
    constructor(location: Location) {
        myLocation = location
        myThreadController = location.threadController
        myAutoUpdater = WeatherUpdater(location)
        myAutoUpdater.name = "forecast/" + location.name
        myExpirationTimer.onTick.add(tickExpired)
        Threads.mainController.execute {
            WeatherManager.instance.taskAddedEvent.add(onWeatherLoadTaskLaunch)
            WeatherManager.instance.cache.changeSignal.add(onWeatherChange)
            WeatherManager.instance.changeEvent.add(onGlobalProviderChange)
        }
        onWeatherUpdateFinish = WeatherUpdateFinishListener(this)
    }

    /**
     * Builds an hour grid over the longterm intervals that follow nowcasting.
     * Each hour of the grid holds the index of the forecast interval covering it.
     */
    private fun buildHourGrid() {
        myThreadController.checkThread()
        val forecastPointCount = myForecastIntervals.size
        var index = 0
        // Longterm intervals begin right after the last nowcasting interval, so the grid skips the
        // nowcasting part of the merged list.
        if (myNowcastingEndIndex != -1) {
            index = myNowcastingEndIndex + 1
        }
        if (myForecastIntervals.isEmpty()) {
            return
        }
        if (index >= myForecastIntervals.size) {
            return
        }
        val grid: MutableList<Long> = ArrayList()
        // The grid is assigned before it is filled, so a break below leaves a partial grid that
        // covers only the hours before the faulty interval.
        myHourGrid = grid
        val initialHour = TimeUtils.toHours(myForecastIntervals[index].startTime)
        var i = index
        // Lists of more than 500 intervals make check throw IllegalStateException before any entry
        // is added.
        check(!(forecastPointCount > 500 || forecastPointCount < 0)) { "forecastPointCount is too big, value=$forecastPointCount" }
        while (i < forecastPointCount) {
            val fp = myForecastIntervals[i]
            val start = fp.startTime
            val end = fp.endTime
            if (start > end) {
                ErrorReporter.setString("from", TimeUtils.gmtToString(start))
                ErrorReporter.setString("to", TimeUtils.gmtToString(end))
                ErrorReporter.logException(IllegalStateException("forecast interval, from > to"))
                break
            }
            val startHour = TimeUtils.toHours(start)
            val endHour = TimeUtils.toHours(end)
            val nhours = endHour - startHour
            // Hours from the grid's first hour to this interval's start. This equals the grid size
            // only when intervals are contiguous and hour aligned; a mismatch is only reported,
            // and the grid keeps growing.
            val expectedHourIndex = startHour - initialHour
            if (expectedHourIndex != grid.size.toLong()) {
                ErrorReporter.setLong("expectedHourIndex", expectedHourIndex)
                ErrorReporter.setInt("grid.length", grid.size)
                ErrorReporter.logException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // An interval longer than 100 hours adds no entries. When DebugConfig.debug is set, it
            // throws instead of reporting.
            if (nhours > 100) {
                ErrorReporter.setLong("nhours", nhours)
                ErrorReporter.setString("from", TimeUtils.timeToString(start))
                ErrorReporter.setString("to", TimeUtils.timeToString(end))
                ErrorReporter.setString("location", myLocation.id)
                ErrorReporter.setString("name", myLocation.info?.name)
                val tr = IllegalStateException("nhours is too big")
                if (DebugConfig.debug) {
                    throw tr
                }
                ErrorReporter.logException(tr)
            } else {
                pushPointIndexToGrid(grid, nhours, i.toLong())
            }
            i++
        }
    }

    /**
     * Adds the point index to the hour grid once per hour.
     */
    private fun pushPointIndexToGrid(grid: MutableList<Long>, nhours: Long, i: Long) {
        myThreadController.checkThread()
        var count = 0L
        while (count < nhours) {
            grid.add(i)
            count++
        }
    }

    /**
     * Weather cache is ready.
     */
    fun cacheRecordsReady(task: CacheRecordsTask) {
        // Every derived field is reset first, so nothing from the previous read survives. With
        // neither record, listeners still get onChange and see an empty forecast.
        myThreadController.checkThread()
        myGmtRange = null
        nowcastingGmtRange = null
        longTermGmtRange = null
        myHourGrid = null
        error = null
        myFinishTime = 0L
        myForecastIntervals = ArrayList()
        myNowcastingEndIndex = -1
        val nowcastingRecord = task.nowcastingRecord
        val longtermRecord = task.longtermRecord
        if (nowcastingRecord == null && longtermRecord == null) {
            val event = ObjectEvent(Event.change(), Any())
            onChange.dispatch(event)
            return
        }

        // longterm forecast
        if (longtermRecord != null) {
            readLongterm(longtermRecord)
        }

        // next fill nowcasting
        if (myDebugJson == null && nowcastingRecord != null) {
            fillNowcasting(nowcastingRecord)
        }

        // build hour grid for fast lookup
        if (task.longtermRecord != null) {
            buildHourGrid()
        }
        val event = ObjectEvent(Event.change(), Any())
        onChange.dispatch(event)
    }

    /**
     * Combines downloaded nowcasting with the longterm forecast.
     */
    private fun fillNowcasting(nowcastingWeather: WeatherRecord) {
        myThreadController.checkThread()
        // The cast assumes the nowcasting record is a ForecastWeather2; any other type throws
        // ClassCastException.
        val nowcastingIntervals =
            (nowcastingWeather as ForecastWeather2).forecastIntervals
        if (nowcastingIntervals.isEmpty()) {
            // keep longterm forecast if nowcast is empty
            return
        }
        val nowcastingFirst = nowcastingIntervals[0]
        val nowcastingLast = nowcastingIntervals[nowcastingIntervals.size - 1]
        // Any check that fails below returns before nowcastingGmtRange is set, so lookups keep
        // using the longterm forecast alone.
        if (TimeUtils.isUndefined(nowcastingFirst.startTime) || TimeUtils.isUndefined(
                nowcastingLast.endTime
            )) {
            ErrorReporter
                .logException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }
        val mcw = myLocation.weather
        val currentWeather = mcw.current
        val currentVisibility = currentWeather.weather.visibility
        var previousIntervalEnd: WeatherInterval? = null
        for (interval in nowcastingIntervals) {
            val d = interval.endTime - interval.startTime
            // Each nowcasting interval must be exactly 900000 ms (15 minutes), because
            // findFpIndexInNowcasting finds indexes by dividing by that length.
            if (d != 900000L) {
                ErrorReporter.setString("start", TimeUtils.timeToString(interval.startTime))
                ErrorReporter.setString(
                    "end",
                    TimeUtils.timeToString(interval.endTime)
                )
                ErrorReporter.setLong("lengthMs", d)
                ErrorReporter.logException(
                    IllegalStateException("Unexpected length of nowcasting interval, skipped")
                )
                return
            }
            if (interval.startTime >= interval.endTime) {
                ErrorReporter.setString(
                    "nowcasting.start",
                    TimeUtils.gmtToString(interval.startTime)
                )
                ErrorReporter.setString(
                    "nowcasting.end",
                    TimeUtils.gmtToString(interval.endTime)
                )
                ErrorReporter
                    .logException(IllegalStateException("nowcastingInterval, start > end"))
            }
            // Intervals must also be contiguous, for the same index arithmetic.
            if (previousIntervalEnd != null && interval.startTime != previousIntervalEnd.endTime) {
                ErrorReporter.setString("start", TimeUtils.timeToString(interval.startTime))
                ErrorReporter.setString(
                    "end",
                    TimeUtils.timeToString(interval.endTime)
                )
                ErrorReporter.setLong("lengthMs", d)
                ErrorReporter.logException(
                    IllegalStateException("Nowcasting interval start does't match previous end")
                )
                return
            }
            val visibility = interval.weather.visibility
            // An interval with no cloud data takes the provided current visibility if it starts at
            // most an hour after the current weather's update time. For example, with an update at
            // 10:05, a 10:45 interval is filled but an 11:15 one is not.
            if (currentVisibility.isProvided() && !visibility.cloud.isProvided() &&
                    interval.startTime - currentWeather.updateTime <= 3600000L) {
                visibility.copyFrom(currentVisibility)
            }
            previousIntervalEnd = interval
        }
        // Nowcasting intervals stay at the head of the merged list, so an index found in the
        // 15-minute slots is also the index in myForecastIntervals.
        nowcastingGmtRange = TimeRange(nowcastingFirst.startTime, nowcastingLast.endTime)
        myNowcastingEndIndex = nowcastingIntervals.size - 1
        if (longTermGmtRange == null) {
            // no longterm forecast
            myGmtRange = nowcastingGmtRange
            myForecastIntervals = nowcastingIntervals
            return
        }
        // Longterm intervals that end before the nowcasting end are dropped, overlapping ones are
        // copied with their start moved to that end, and later ones are kept. For nowcasting up to
        // 12:00, an 11:00–14:00 interval becomes 12:00–14:00, while a 09:00–12:00 one shrinks to
        // zero length and is dropped.
        val forecastArray = ArrayList(nowcastingIntervals)
        for (interval in myForecastIntervals) {
            if (interval.endTime < nowcastingLast.endTime) {
                continue  // omit as already covered by nowcasting
            }
            if (interval.startTime < nowcastingLast.endTime) {
                val trimmedInterval = WeatherInterval(interval)
                trimmedInterval.source = "forecast"
                trimmedInterval.offsetMs = myLongtermUpdateTime
                trimmedInterval.startTime = nowcastingLast.endTime
                // Moving the range start lines up hour grid lookups with the first longterm entry
                // after nowcasting.
                if (longTermGmtRange != null) longTermGmtRange!!.start = nowcastingLast.endTime
                if (trimmedInterval.startTime > trimmedInterval.endTime) {
                    ErrorReporter.setString("trimmed.start", TimeUtils.gmtToString(trimmedInterval.startTime))
                    ErrorReporter.setString(
                        "trimmed.end", TimeUtils.gmtToString(trimmedInterval.endTime)
                    )
                    ErrorReporter
                        .logException(IllegalStateException("trimmedInterval, start > end"))
                } else if (trimmedInterval.startTime == trimmedInterval.endTime) {
                    continue
                }
                forecastArray.add(trimmedInterval)
            } else {
                forecastArray.add(interval)
            }
        }
        myForecastIntervals = forecastArray
    }

    /**
     * Looks up for the forecast point in the longterm forecast grid.
     *
     * @return -1 if not found
     */
    private fun findFpIndexInHourGrid(moment: Long): Int {
        if (longTermGmtRange == null) return -1
        var myHourGrid: List<Long?>? = this.myHourGrid ?: return -1
        // Hours are counted from the range start floored to a whole hour, which matches
        // buildHourGrid's first hour. For a 12:00 start and a 16:30 moment, the grid index is
        // floor(4.5) = 4.
        val firstHour = longTermGmtRange!!.start / 3600000L * 3600000L
        val hoursFromStart: Double =
            ((moment - firstHour) / 1000.toFloat() / 60.toFloat()).toDouble() / 60.0
        val index = floor(hoursFromStart).toInt()
        // Moments before the start or past the last grid hour return -1.
        if (index < 0 || index > myHourGrid!!.size - 1) {
            return -1
        }
        val fpIndex = myHourGrid[index]!!
        return fpIndex.toInt()
    }

    /**
     * Looks up for the forecast point in the 15 min nowcasting grid.
     *
     * @return -1 if the moment is not covered by nowcasting
     */
    private fun findFpIndexInNowcasting(moment: Long): Int {
        // Callers check nowcastingGmtRange first; a null range throws here.
        if (nowcastingGmtRange == null) throw NullPointerException("range is null")
        // The range end is exclusive, so a moment exactly at the nowcasting end falls through to
        // the hour grid.
        if (!(moment >= nowcastingGmtRange!!.start && moment < nowcastingGmtRange!!.end)) {
            return -1
        }
        // For a range starting at 10:00, a 10:40 moment gives 2400000 / 900000 = 2.
        var result = ((moment - nowcastingGmtRange!!.start) /
                900000L).toInt()
        return result
    }

    val autoUpdater: WeatherUpdater
        get() {
            myThreadController.checkThread()
            return myAutoUpdater
        }
    val forecastIntervals: List<WeatherInterval>
        get() {
            myThreadController.checkThread()
            return myForecastIntervals
        }
    val gmtRange: TimeRange?
        get() {
            myThreadController.checkThread()
            return myGmtRange
        }

    /**
     * Returns today's date at the location.
     */
    fun createTodayDate(): Long {
        myThreadController.checkThread()
        val ti = myLocation.info ?: throw NullPointerException("location.info is null")
        val timeZone = ti.timeZone
        var result = TimeUtils.localTime(timeZone)
        // When dayDiff between the forecast start's local time and the device's local time is more
        // than 5, today is taken from the forecast start instead and the mismatch is reported.
        if (myGmtRange != null && !DebugConfig.ignoreDateCheck) {
            // find today in a station location (requires info)
            val todayStation = TimeUtils.gmtToLocal(myGmtRange!!.start, timeZone)
            if (TimeUtils.dayDiff(todayStation, result) > 5) {
                ErrorReporter
                    .logException(IllegalStateException("Date is setWrong on computer probably"))
                result = todayStation
            }
        }
        return result
    }

    fun dispose() {
        myThreadController.checkThread()
        // The flag stops weatherChange and weatherLoadTaskLaunch from acting on events that arrive
        // before the posted removal below runs on the main thread.
        myIsDisposed = true
        myExpirationTimer.onTick.remove(tickExpired)
        myExpirationTimer.stop()
        myAutoUpdater.dispose()
        Threads.mainController.execute {
            if (myWeatherUpdateTask != null) {
                myWeatherUpdateTask!!.cancel()
                myWeatherUpdateTask = null
            }
            WeatherManager.instance.taskAddedEvent.remove(onWeatherLoadTaskLaunch)
            WeatherManager.instance.cache.changeSignal.remove(onWeatherChange)
            WeatherManager.instance.changeEvent.remove(onGlobalProviderChange)
        }
    }

    /**
     * Returns number of whole days that forecast can provide from today
     */
    fun findForecastDayCount(): Int {
        myThreadController.checkThread()
        if (myGmtRange == null) return 0
        var finishTime = finishTime
        // A zero finish time from the record falls back to the end of the forecast range.
        if (finishTime == 0L) finishTime = myGmtRange!!.end
        val localFinishTime = TimeUtils.gmtToLocal(
            finishTime,
            myLocation.info?.timeZone ?: throw IllegalStateException("location.info is null")
        )
        val today = createTodayDate()
        // a finish hour up to 15 counts as the previous day
        val hour = TimeUtils.getHours(localFinishTime)
        // A finish at 15:00 local or earlier is shifted back one day. With a finish at 10:00 local
        // three days after today, the shifted day is two days after today, giving 2 + 1 = 3.
        var diffDays = TimeUtils.dayDiff(if (hour <= 15) localFinishTime - 86400000L else localFinishTime, today).toInt()
        // correct day count
        diffDays += 1
        // A forecast ending before today gives 0 rather than a negative count.
        return if (diffDays > 0) diffDays else 0
    }

    /**
     * Finds forecast interval for specified Gmt moment.
     *
     * @return null means that requested moment is not covered by a forecast
     */
    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        myThreadController.checkThread()
        val fpIndex = findForecastPointIndexForGmt(gmt)
        return if (fpIndex == -1) null else myForecastIntervals[fpIndex]
    }

    /**
     * Returns forecast intervals that end after fromTime and start not later than untilTime.
     */
    fun findForecastIntervals(
        fromTime: Long,
        untilTime: Long
    ): List<WeatherInterval> {
        myThreadController.checkThread()
        // An interval that only touches fromTime with its end is excluded, while one starting
        // exactly at untilTime is included.
        return ListFilter.filter(
            myForecastIntervals,
            object : ListFilter.Condition<WeatherInterval>() {
                override fun condition(): Boolean {
                    return item.endTime > fromTime && item.startTime <= untilTime
                }
            }
        )
    }

    /**
     * Finds forecast point index for specified Gmt moment.
     *
     * @return -1 if requested moment is not covered by a forecast
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        myThreadController.checkThread()
        // A zero moment is treated as undefined and never matches.
        if (gmt == 0L) return -1
        if (nowcastingGmtRange != null) {
            val fp = findFpIndexInNowcasting(gmt)
            // An index past the merged list is reported, and the lookup then falls back to the
            // hour grid instead of returning it.
            if (fp > myForecastIntervals.size - 1) {
                ErrorReporter.setString("gmt", TimeUtils.timeToString(gmt))
                ErrorReporter.setInt("result", fp)
                ErrorReporter.setInt("myForecastIntervals.size()", myForecastIntervals.size)
                ErrorReporter.setString("myForecastIntervals[0]", myForecastIntervals[0].toString())
                ErrorReporter
                    .setString(
                        "myForecastIntervals[size - 1]",
                        myForecastIntervals[myForecastIntervals.size - 1].toString()
                    )
                ErrorReporter
                    .setString("myNowcastingGmtRange", nowcastingGmtRange?.toString())
                ErrorReporter
                    .logException(IllegalStateException("Nowcasting index out of range"))
            } else if (fp != -1) {
                return fp
            }
        }
        // Moments outside nowcasting go to the hour grid, which returns -1 when there is no
        // longterm forecast or grid.
        return findFpIndexInHourGrid(gmt)
    }

    /**
     * Interpolates between this interval's temperature and the next interval's by the elapsed
     * fraction of the interval, e.g. f = 1/3 at 13:00 in 12:00–15:00. Without a next interval the
     * interval's own temperature is returned, and NaN when no interval covers the moment.
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        myThreadController.checkThread()
        val interval = findForecastIntervalForGmt(gmt)
        if (interval != null) {
            val d = interval.weather
            myTempYoNumber.floatValue = d.temperature.floatValue
            val next = interval.next
            if (next != null) {
                val f = ((gmt - interval.startTime)).toFloat() / (interval.endTime - interval.startTime)
                myTempYoNumber.interpolateFrom(next.weather.temperature, f)
            }
            return myTempYoNumber.floatValue
        }
        return Float.NaN
    }

    /**
     * Finds weather data point for specified GMT moment.
     */
    fun findWeatherForGmt(gmt: Long): MomentWeatherData? {
        myThreadController.checkThread()
        val interval = findForecastIntervalForGmt(gmt)
        return if (interval != null) interval.weather else null
    }

    val finishTime: Long
        get() {
            myThreadController.checkThread()
            return myFinishTime
        }
    val lastResponseProviderId: String?
        get() {
            myThreadController.checkThread()
            return myLastResponseProviderId
        }
    val longtermUpdateTime: Long
        get() {
            myThreadController.checkThread()
            return myLongtermUpdateTime
        }

    fun have(): Boolean {
        myThreadController.checkThread()
        return myForecastIntervals.isNotEmpty()
    }

    /**
     * On a global provider change, the cache is re-read with a fresh request, a non-forced
     * download starts, and the auto updater gets the same request. Locations without a main id are
     * ignored, since createRequest would throw for them.
     */
    private fun globalProviderChange() {
        Threads.mainController.checkThread()
        if (myLocation.mainId == null) {
            return
        }
        var request = createRequest()
        updateWeather(request)
        loadWeather(false)
        myAutoUpdater.setRequest(request)
    }

    /**
     * Forecast is expired means that it is outdated.
     */
    fun isExpired(): Boolean {
        myThreadController.checkThread()
        return isExpired
    }

    /**
     * Uses force for all three flags: manual, forceUpdate and ignoreServerCache.
     */
    fun loadWeather(force: Boolean): WeatherLoadTask {
        return loadWeather(force, force, force)
    }

    /**
     * Works like a provider change but starts no download; createRequest throws if the location
     * has no main id.
     */
    fun locationChange() {
        Threads.mainController.checkThread()
        var request = createRequest()
        updateWeather(request)
        myAutoUpdater.setRequest(request)
    }

    /**
     * Copies the provider tag, link, download time and intervals from the record, then derives the
     * ranges and restarts expiration tracking. A record without a weather model leaves the
     * forecast empty. An empty interval list, or a zero start or end, leaves longTermGmtRange
     * null, so hour grid lookups return -1 and expiration is not re-armed.
     */
    private fun readLongterm(weatherRecord: WeatherRecord) {
        myThreadController.checkThread()
        if (weatherRecord.error != null) {
            error = weatherRecord.error
        }
        if (!(weatherRecord as ForecastWeather2).hasWeatherModel) return
        myLastResponseProviderId = weatherRecord.tag
        weatherLink = weatherRecord.link ?: Link()
        downloadLongtermGmt = weatherRecord.getDownloadTimeMillis()
        myForecastIntervals = weatherRecord.forecastIntervals
        if (myForecastIntervals.isEmpty()) {
            AppLog.warn("myForecastIntervals are empty, skipped")
            return
        }
        myFinishTime = weatherRecord.endTime
        val start = myForecastIntervals[0].startTime
        val end = myForecastIntervals[myForecastIntervals.size - 1].endTime
        if (start == 0L || end == 0L) {
            ErrorReporter
                .logException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        longTermGmtRange = TimeRange(start, end)
        myGmtRange = TimeRange(start,
                end)
        myLongtermUpdateTime = weatherRecord.getUpdateTime()
        updateExpired()
    }

    /**
     * Clears the expired flag, then either marks the forecast expired at once or arms the timer
     * for the remaining age plus one second. With the 50400 s limit and a record updated 10 hours
     * ago, 14400 s are left, so the timer fires after 14401000 ms. A zero update time, or one in
     * the future, leaves the forecast unexpired with no timer.
     */
    private fun updateExpired() {
        myThreadController.checkThread()
        setExpired(false)
        myExpirationTimer.stop()
        val updateTime = myLongtermUpdateTime
        if (updateTime == 0L) return
        val ageSec = ((TimeUtils.currentTimeMs() - updateTime) / 1000.toFloat()).toLong()
        if (ageSec < 0) return
        val ageLeftMs = (EXPIRATION_AGE_SEC - ageSec) * 1000
        if (ageLeftMs < 0) {
            setExpired(true)
            return
        }
        myExpirationTimer.setDelay(ageLeftMs + 1000L)
        myExpirationTimer.setRepeatCount(1)
        myExpirationTimer.start()
    }

    /**
     * Starts reading the cached records; the task started before is cancelled once the new one starts.
     */
    private fun updateWeather(request: WeatherRequest) {
        Threads.mainController.checkThread()
        val oldTask = myWeatherUpdateTask
        val task = CacheRecordsTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        // On start, the location weather is told about the new task, and the older task is
        // cancelled only if it is still running.
        task.onStartSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val taskEvent = e as TaskEvent
                myLocation.weather.weatherUpdateStart(taskEvent.task)
                if (oldTask != null && oldTask.isRunning) {
                    oldTask.cancel()
                }
            }
        })
        task.start()
        myWeatherUpdateTask = task
    }

    fun resolveProviderId(): String? {
        return myLocation.locationManager.resolveProviderId(myLocation.mainId, "forecast")
    }

    /**
     * Repeated values are ignored, so the auto updater is toggled only on a real change.
     */
    fun setAutoUpdate(v: Boolean) {
        myThreadController.checkThread()
        if (myIsAutoUpdate == v) {
            return
        }
        myIsAutoUpdate = v
        myAutoUpdater.setEnabled(v)
    }

    /**
     * Sets a json model that is used instead of the cached forecast record.
     */
    fun setDebugJson(json: JsonObject?) {
        // The json takes effect when the next CacheRecordsTask starts and copies it;
        // cacheRecordsReady also skips nowcasting while it is set.
        myDebugJson = json
        myLocation.delta.all = true
    }

    /**
     * The delay becomes maxAgeMs of later requests. Only the auto updater gets a new request here,
     * so no cache read is restarted.
     */
    fun setDownloadDelay(download_delay: Long) {
        if (myDownloadDelay == download_delay) {
            return
        }
        AppLog
            .log("ForecastWeather.setDownloadDelay(), delay=$download_delay, client=${myLocation.clientItem}")
        myDownloadDelay = download_delay
        if (myLocation.mainId == null) {
            return
        }
        var request = createRequest()
        autoUpdater.setRequest(request)
    }

    /**
     * Listeners get onChange only when the flag actually changes.
     */
    fun setExpired(v: Boolean) {
        myThreadController.checkThread()
        if (isExpired == v) return
        isExpired = v
        val event = ObjectEvent(Event.change(), Any())
        onChange.dispatch(event)
    }

    /**
     * The provider id is read by createRequest and captured by each CacheRecordsTask, so it
     * applies only to requests and tasks built after this call.
     */
    fun setMainProviderId(v: String?) {
        Threads.mainController.checkThread()
        if (myMainProviderId == v) {
            return
        }
        myMainProviderId = v
        myLocation.delta.all = true
    }

    /**
     * Lists each interval with its index in the merged list, nowcasting intervals first.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("provider=$myLastResponseProviderId\nexpired=${isExpired()}\n")
        val n = myForecastIntervals.size
        var i = 0
        while (i < n) {
            val fp = myForecastIntervals[i]
            builder.append(i)
            builder.append("  ")
            builder.append(fp.describe())
            builder.append("\n\n")
            i++
        }
        return builder.toString()
    }

    fun toStringFirstPoint(): String {
        myThreadController.checkThread()
        if (!have()) return "no"
        var result = "provider=$myLastResponseProviderId\nexpired=${isExpired()}"
        if (!myForecastIntervals.isEmpty()) {
            result += "\nfirst point\n" + myForecastIntervals[0].toString()
        }
        return result
    }

    /**
     * If the weather manager already runs a forecast load for the same location and provider, that
     * task is returned and this request's flags are not applied to it.
     */
    fun loadWeather(manual: Boolean, forceUpdate: Boolean, ignoreServerCache: Boolean): WeatherLoadTask {
        Threads.mainController.checkThread()
        var request = createRequest()
        request.forceUpdate = forceUpdate
        request.ignoreServerCache = ignoreServerCache
        request.manual = manual
        var task = WeatherManager.instance.findTask(request.locationId, "forecast", request.selectedProviderId)
        if (task != null) {
            return task
        }
        task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Listens to weather cache changes and reloads the forecast of the main location from the cache.
     */
    private fun weatherChange(event: Event?) {
        Threads.mainController.checkThread()
        if (myIsDisposed) return
        if (myLocation.mainId == null) {
            return
        }
        val ce = event as WeatherCache.ChangeEvent
        val locationId = ce.locationId
        val requestId = ce.requestId
        // Only forecast changes for this location's main info id trigger a re-read.
        if (!(locationId == myLocation.mainInfo?.id && requestId == "forecast")) return
        val request = createRequest()
        updateWeather(request)
    }

    /**
     * Forwards the weather manager's new task event to onNewTask, but only for forecast loads of
     * the main location.
     */
    private fun weatherLoadTaskLaunch(e: Event?) {
        Threads.mainController.checkThread()
        if (myIsDisposed) return
        if (myLocation.mainId == null) {
            return
        }
        val wle = e as NewTaskEvent
        val task = wle.task as WeatherLoadTask
        val locationId = task.request.locationId
        val requestId = task.request.requestId
        val mi = myLocation.mainInfo
        if (!(mi?.id == locationId && requestId == "forecast")) return
        val event = NewTaskEvent(task)
        onNewTask.dispatch(event)
    }

    /**
     * Builds a forecast request for the main location with the main provider id, the download
     * delay as maxAgeMs and the client item; a missing main id throws.
     */
    fun createRequest(): WeatherRequest {
        Threads.mainController.checkThread()
        val mainId =
            myLocation.mainId ?: throw IllegalArgumentException("myLocation.mainId is null")
        return createRequest(mainId)
    }

    private fun createRequest(locationId: String?): WeatherRequest {
        Threads.mainController.checkThread()
        if (locationId == null) {
            throw IllegalArgumentException("locationId is null")
        }
        val locationManager = myLocation.locationManager
        val weatherRequestId = "forecast"
        val weatherProviderId = myMainProviderId
        val request = locationManager.createWeatherRequest(locationId, weatherRequestId, weatherProviderId)
        request.maxAgeMs = myDownloadDelay
        request.citem = myLocation.clientItem
        return request
    }

    /**
     * Reads the main location's longterm forecast record from the cache and then, for the
     * nowcasting providers, the nowcasting record, finishing with done() so the host's callback
     * can merge them. Location and provider ids are captured in init, so later changes do not
     * affect a running task.
     */
    class CacheRecordsTask(private val myHost: ForecastWeather, val myRequest: WeatherRequest) : Task2() {
        /**
         * Produced by forecast request
         */
        var longtermRecord: WeatherRecord? = null

        /**
         * Produced by nowcasting request
         */
        var nowcastingRecord: WeatherRecord? = null

        /**
         * When provided it is used instead of weather record, debug feature
         */
        private var myDebugJson: JsonObject? = null

        private val myLocationManager: LocationManager

        /**
         * Id of the main location.
         */
        private val myResolvedId: String

        /**
         * Client item of the task.
         */
        private val myClientItem: String?

        /**
         * True if the main location is the geo location.
         */
        private val myIsGeoLocation: Boolean

        /**
         * Provider id.
         */
        private val myProviderId: String?
        private val myCurrentProviderId: String?
        private val myForecastProviderId: String?

        private fun mainRecordsReady() {
            Threads.mainController.checkThread()
            if (isCancelled) return
            if (myHost.myLocation.isDisposed) {
                errorFinish(RsError("error", RsLocale.get("Error")))
                return
            }
            done()
        }

        /**
         * Longterm forecast is ready for particular location. Now we should read nowcasting part if applicable.
         */
        fun onLongtermRecordReady(record: WeatherRecord?) {
            Threads.mainController.checkThread()
            var weather: WeatherRecord? = record
            // A debug json replaces the cached record with a model loaded from it.
            if (myDebugJson != null) {
                AppLog.log("myDebugJson is not null")
                weather = ForecastWeather2(myResolvedId, "forecast", "yrno")
                weather.loadModel(myDebugJson!!)
            }
            longtermRecord = null
            var locationId: String = myResolvedId
            if (weather != null) {
                // The record is copied, and its location id is used for the nowcasting lookup
                // instead of the resolved main id.
                longtermRecord = WeatherRecord.utils.copy(weather)
                locationId = weather.locationId
            }
            // Nowcasting is read only when the current provider is foreca-nowcasting or the
            // forecast provider is foreca.
            if (myCurrentProviderId != "foreca-nowcasting" &&
                    myForecastProviderId != "foreca") {
                // other providers have no nowcasting
                mainRecordsReady()
                return
            }
            requestNowcastingRecord(locationId)
        }

        /**
         * Nowcasting is read only from the cache, with the main provider id. The task reaches
         * mainRecordsReady whether or not a record is found.
         */
        private fun requestNowcastingRecord(locationId: String) {
            Threads.mainController.checkThread()
            val request = myLocationManager.createWeatherRequest(locationId, "nowcasting", myProviderId)
            request.citem = myClientItem
            val task = WeatherLoadFromCacheTask(request)
            task.onFinishCallback = object : Task2.Callback {
                override fun onFinish(event: TaskEvent) {
                    val w = task.weather
                    if (w != null) {
                        nowcastingRecord = WeatherRecord.utils.copy(w)
                    }
                    mainRecordsReady()
                }
            }
            task.start()
        }

        /**
         * For a geo location, the best transient forecast record is tried first, with a cache
         * fetch of the request as fallback; other locations fetch from the cache directly. Every
         * path ends in onLongtermRecordReady.
         */
        override fun doStart() {
            Threads.mainController.checkThread()
            myDebugJson = myHost.myDebugJson

            val cache = WeatherManager.instance.cache
            if (myIsGeoLocation) {
                myLocationManager
                    .findBestTransientWeatherRecord(
                        true, "forecast",
                        object : WeatherRecord.RecordCallback {
                            override fun run(weather: WeatherRecord?) {
                                if (weather == null) {
                                    // if geo location has no weather cache then we need to fetch it
                                    cache.fetch(myRequest,
                                            object : WeatherRecord.RecordCallback {
                                                override fun run(weather: WeatherRecord?) {
                                                    onLongtermRecordReady(weather)
                                                }
                                            })
                                    return
                                }
                                onLongtermRecordReady(weather)
                            }
                        })
                return
            }
            cache.fetch(myRequest, object : WeatherRecord.RecordCallback {
                override fun run(weather: WeatherRecord?) {
                    onLongtermRecordReady(weather)
                }
            })
        }

        /**
         * Construction requires mainInfo; a location without it throws NullPointerException.
         */
        init {
            myLocationManager = myHost.myLocation.locationManager
            val mainInfo = myHost.myLocation.mainInfo
            myResolvedId = mainInfo?.id ?: throw NullPointerException("mainInfo is null")
            myClientItem = myHost.myLocation.clientItem
            myIsGeoLocation = myHost.myLocation.isMainGeoLocation
            myProviderId = myHost.myMainProviderId
            myCurrentProviderId = myHost.myLocation.locationManager
                    .resolveProviderId(myHost.myLocation.mainId, "current")
            myForecastProviderId = myHost.myLocation.locationManager
                    .resolveProviderId(myHost.myLocation.mainId, "forecast")
        }
    }

    /**
     * updateWeather sets this as each task's finish callback; it hands the finished task to the
     * host's cacheRecordsReady.
     */
    private class WeatherUpdateFinishListener(private val forecastWeather: ForecastWeather) : Task2.Callback {
        override fun onFinish(event: TaskEvent) {
            forecastWeather.cacheRecordsReady(event.task as CacheRecordsTask)
        }
    }

    companion object {
        // 14 hours
        private const val EXPIRATION_AGE_SEC = 12L * 60 * 60 + 2 * 60 * 60
        private const val INTERVAL_MINUTE_COUNT = 15
    }
}
