/*
 * Keeps one location's weather data fresh by repeatedly deciding, on the main thread, whether to
 * start a weather load, join a load already in flight, or arm a timer for the next check. Every
 * trigger funnels into validate(): enabling, request changes, timer ticks, screen-on, connectivity
 * and internet-lock events, and load completion. validate() fetches the cached record
 * asynchronously; its callback, or a best-transient-record lookup for the main geo-location in
 * background mode, leads to validateStep2, which derives the next download time from the record's
 * download time plus cache age or a retry interval. retryCount, lastErrorSource and the current
 * weatherLoadTask carry state between these steps. Nothing loads until a request is set and the
 * updater is enabled, and a call-rate guard throws when validate() runs too often.
 */
package yo.lib.model.location.weather

import app.core.AppLog
import rs.lib.mp.ErrorReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.network.NetworkManager
import rs.lib.mp.network.InternetLock
import rs.lib.mp.screen.ScreenEvents
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.time.Timer
import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import app.weather.cache.WeatherLoadTask
import app.weather.cache.WeatherManager
import app.weather.cache.WeatherRequest
import app.weather.cache2.WeatherRecord
import kotlin.math.min

class WeatherUpdater(private val location: Location) {
    /**
     * Taken from the location; only dispose() asserts this thread, while every other entry point
     * asserts or posts to the main thread.
     */
    private val threadController: ThreadController = location.threadController
    /**
     * Replaced only inside setRequest's posted block; validate() returns early until it is
     * initialized.
     */
    private lateinit var request: WeatherRequest
    @JvmField
    var background = false
    var name: String? = null
    /**
     * Created lazily; every start is preceded by setDelay with the computed wait, and validate()
     * stops it before choosing a new schedule. Its tick calls validate().
     */
    private val timer: Timer by lazy { Timer(1000L, 1) }
    private var isEnabled = false
    var isDisposed = false
    /**
     * Used only to detect real connectivity transitions; forced to true whenever connection
     * detection is unsupported.
     */
    private var isConnected = false
    private var weatherLoadTask: WeatherLoadTask? = null
    /**
     * Consecutive failures from the same error source; validateStep2 uses it to index the retry
     * interval arrays.
     */
    private var retryCount = 0
    /**
     * Counts down once per validate() call inside the current check window; reaching zero throws.
     */
    private var infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
    /**
     * Starts at zero, so the first validate() is far outside the window and opens a fresh one.
     */
    private var inifiniteLoopCheckStart = 0L
    /**
     * Filled by appendLog and cleared at each window reset; it is attached to the error report
     * when a loop is detected.
     */
    private var infiniteLoopLog = ""

    /**
     * Source of the previous error; a change of source resets retryCount so the new kind of
     * failure starts from the first interval.
     */
    private var lastErrorSource = ERROR_SOURCE_NO
    /**
     * Intervals in seconds for non-LAN errors; LAN errors use LAN_RETRY_INTERVALS instead.
     */
    private var serverRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS
    private var isConnectionDetectionSupported = true
    /**
     * With debugRequestsCount, used only to build the out-of-memory message in sendRequest.
     */
    private var debugInitTime = System.currentTimeMillis()
    private var debugRequestsCount = 0L

    /**
     * Marks the updater disposed at once so pending setEnabled posts are dropped, then on the main
     * thread disables it and detaches from any in-flight load without cancelling that load.
     */
    fun dispose() {
        threadController.assertThread()
        isDisposed = true
        ThreadController.main.execute { setMainEnabled(false)
            weatherLoadTask?.apply {
                // Without this removal a finishing task would still call onWeatherTaskFinish and
                // trigger validate() after disposal.
                onFinishSignal.remove(onWeatherTaskFinish)
                weatherLoadTask = null
            }
        }
        if (TRACE) appendLog("WeatherUpdater.dispose(), name=${name}")

    }

    /**
     * When set to false, connectivity is assumed permanent, so noConnection errors count as
     * retries and every network change event resets retryCount and revalidates.
     */
    fun setConnectionDetectionSupported(value: Boolean) {
        ThreadController.main.assertThread()
        if (isConnectionDetectionSupported == value) return
        isConnectionDetectionSupported = value
        isConnected = if (isConnectionDetectionSupported) NetworkManager.isConnected() else true
    }

    /**
     * Safe to call from any thread because the work is posted to the main thread; it is ignored if
     * dispose() ran first.
     */
    fun setEnabled(value: Boolean) {
        ThreadController.main.post {
            if (isDisposed) return@post
            setMainEnabled(value)
        }
    }

    /**
     * Does nothing if the state is unchanged. Enabling subscribes to the timer tick, network,
     * screen-on and internet-lock events before validating; disabling stops the timer and
     * unsubscribes from all four sources.
     */
    fun setMainEnabled(value: Boolean) {
        ThreadController.main.assertThread()
        if (TRACE) appendLog("WeatherUpdater.validate(), run(), b=${value}, name=${name}")
        if (isEnabled == value) return
        isEnabled = value
        if (!isEnabled) {
            timer.stop()
            timer.onTick.remove(tick)
            NetworkManager.onChange.remove(onConnectionChange)
            ScreenEvents.onScreenOn.remove(onScreenOn)
            InternetLock.onLockChange.remove(onInternetAccessLockChange)
            return
        }
        timer.onTick.add(tick)
        NetworkManager.onChange.add(onConnectionChange)
        ScreenEvents.onScreenOn.add(onScreenOn)
        isConnected = NetworkManager.isConnected()
        if (!isConnectionDetectionSupported) isConnected = true
        InternetLock.onLockChange.add(onInternetAccessLockChange)
        // Validates at once so the first load or schedule happens without waiting for an event.
        validate()
    }

    /**
     * Runs on the main thread. When the location, selected provider or station differs from the
     * previous request, retry and loop-guard state restart; for example, switching provider after
     * three failures makes the next error wait the first interval again. The first request leaves
     * this state untouched.
     */
    fun setRequest(inputRequest: WeatherRequest) {
        ThreadController.main.post {
            if (this::request.isInitialized && (request.locationId != inputRequest.locationId
                        || request.selectedProviderId != inputRequest.selectedProviderId
                        || request.stationId != inputRequest.stationId)
            ) {
                retryCount = 0
                // Opens a fresh window with the full budget; the validate() below immediately
                // spends one call, leaving 49.
                inifiniteLoopCheckStart = System.currentTimeMillis()
                infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
                if (TRACE) appendLog("setRequest(), inifiniteLoopCheckStart=${TimeUtils.formatDateTime(inifiniteLoopCheckStart)}, infiniteLoopCounter=${infiniteLoopCounter}")
            }
            request = inputRequest
            if (TRACE) appendLog("WeatherUpdater.setRequest(), main thread, locationId=${inputRequest.locationId}")
            validate()
        }
    }

    /**
     * The array is stored as given; validateStep2 always reads index 0, so it must not be empty.
     */
    fun setServerRetryIntervals(intervals: IntArray) {
        ThreadController.main.assertThread()
        serverRetryIntervals = intervals
    }

    /**
     * Fires once the scheduled delay elapses and re-evaluates from the cache.
     */
    private val tick = EventListener<Event> {
        if (TRACE) appendLog("WeatherUpdater.tick(), name=${name}")
        ThreadController.main.assertThread()
        validate()
    }

    /**
     * Detaches from the finished task and clears weatherLoadTask so validate() may start or join
     * another load. A cancelled task revalidates without touching retry state. Otherwise the error
     * is classified, and only real errors increase retryCount. Example: two UnknownHostException
     * results give retryCount 1 then 2; a following generic error resets it to 0, then makes it 1.
     */
    private val onWeatherTaskFinish: EventListener<Event> = EventListener<Event> {
        ThreadController.main.assertThread()
        if (TRACE) appendLog("WeatherUpdater.onWeatherTaskFinish(), name=${name}, request...\n${request}")
        val task = (it as TaskEvent).task as WeatherLoadTask
        task.onFinishSignal.remove(this.onWeatherTaskFinish)
        weatherLoadTask = null
        if (task.isCancelled) {
            if (TRACE) appendLog("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
            validate()
            return@EventListener
        }
        // Null when the task finished without error, which findErrorSource maps to
        // ERROR_SOURCE_NO.
        var errorId = task.error?.let {
            appendLog("errorId=${it.id}")
            it.id
        }
        val errorSource = findErrorSource(errorId)
        // A noConnection error counts only when connection detection is unsupported; otherwise the
        // connectivity listener handles recovery.
        if (errorSource != ERROR_SOURCE_NO && (errorSource != ERROR_SOURCE_NO_CONNECTION || !isConnectionDetectionSupported)) {
            if (lastErrorSource != errorSource) retryCount = 0
            retryCount++
        } else {
            retryCount = 0
        }
        lastErrorSource = errorSource
        // After a noConnection result the next pass comes from a connectivity, screen or lock
        // event rather than from here.
        if (errorSource == ERROR_SOURCE_NO_CONNECTION) return@EventListener
        if (TRACE && errorSource != ERROR_SOURCE_NO) appendLog("WeatherUpdater.onWeatherTaskFinish(), errorSource=${errorSource}")
        validate()

    }

    private val onScreenOn = EventListener<Any> {
        if (TRACE) appendLog("WeatherUpdater, onScreenOn()")
        validate()
    }

    /**
     * With detection unsupported, every change event resets retries and revalidates. Otherwise
     * only real transitions act; regaining connection resets retryCount so the next failure starts
     * from the shortest interval, while losing it still revalidates.
     */
    private val onConnectionChange = EventListener<Any> {
        if (!isConnectionDetectionSupported) {
            retryCount = 0
            if (TRACE) appendLog("WeatherUpdater.onConnectivityAction(), not supported")
            validate()
            return@EventListener
        }
        if (isConnected == NetworkManager.isConnected()) return@EventListener
        isConnected = NetworkManager.isConnected()
        if (isConnected) retryCount = 0
        appendLog("WeatherUpdater.onConnectivityAction(), end")
        validate()
    }

    /**
     * Revalidates on lock changes because validate() returns early while the lock is held.
     */
    private val onInternetAccessLockChange = EventListener<Event> {
        appendLog("WeatherUpdater.onInternetAccessLockChange()")
        validate()
    }

    /**
     * Maps a task error id to a source code: null means success, "java.net.UnknownHostException"
     * means LAN, "noConnection" means no connection, and any other id is unknown.
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) return ERROR_SOURCE_NO
        if (errorId == "java.net.UnknownHostException") return ERROR_SOURCE_LAN
        if (errorId == "noConnection") return ERROR_SOURCE_NO_CONNECTION
        return ERROR_SOURCE_UNKNOWN
    }

    /**
     * Besides AppLog, appends a timestamped line to the loop log; several callers use it even when
     * TRACE is off.
     */
    private fun appendLog(s: String) {
        AppLog.log(s)
        val ms = TimeUtils.currentTimeMs()
        // The millisecond part is not zero-padded, so 5 ms after a second prints as ".5".
        val logLine = TimeUtils.formatTime(ms) + "." + (ms % 1000) + " " + s + "\n"
        infiniteLoopLog += logLine
    }

    /**
     * Stamps the background flag and client item onto the shared request, creates a new
     * WeatherLoadTask, and stores it so validate() skips while the load runs. An OutOfMemoryError
     * from start is rethrown with the request count and the updater's lifetime.
     */
    private fun sendRequest() {
        ThreadController.main.assertThread()
        if (TRACE) appendLog("WeatherUpdater.sendRequest(), name=${name}, request...\n${request}, retryCount=${retryCount}")
        debugRequestsCount++
        request.background = background
        request.citem = checkNotNull(location).clientItem
        val weatherLoadTask = WeatherLoadTask(request)
        weatherLoadTask.name = weatherLoadTask.name + ", from WeatherUpdater.sendRequest(), thread=${Thread.currentThread()}"
        this.weatherLoadTask = weatherLoadTask
        // Subscribing before start ensures a finish raised during start is still received.
        weatherLoadTask.onFinishSignal.add(onWeatherTaskFinish)
        try {
            weatherLoadTask.start()
        } catch (e: OutOfMemoryError) {
            val message = "Looks like too many download threads, requestCount=" + debugRequestsCount +
                    ", lifeTime=" + (System.currentTimeMillis() - debugInitTime) / (1000 * 60 * 60).toDouble() +
                    " hours\ncaused by " + AppLog.errorToString(e)
            throw RuntimeException(message)
        }

    }

    /**
     * Steps, in order: loop guard; return if disabled, internet-locked or without a request; stop
     * the timer; return if a load is in flight; join a matching load the manager already runs;
     * otherwise fetch the cached record, continuing in OnCacheRecordReady.
     */
    private fun validate() {
        ThreadController.main.assertThread()
        val ms = System.currentTimeMillis()
        // Too many validate() calls within a short period are treated as an infinite loop
        if (ms - inifiniteLoopCheckStart <= (INFINITE_LOOP_CHECK_SECONDS * 1000).toLong() && ms - inifiniteLoopCheckStart >= 0L) {
            // After a window reset, the 50th further call within 5000 ms reaches zero and throws;
            // a call later than that, or one with the clock set back, opens a new window.
            infiniteLoopCounter--
            if (TRACE) appendLog("c=${infiniteLoopCounter}, inifiniteLoopCheckStart=${TimeUtils.formatDateTime(inifiniteLoopCheckStart)}, ms=${ms}")
            if (infiniteLoopCounter == 0) {
                ErrorReporter.setString("name", name)
                ErrorReporter.setString("request", "$request")
                ErrorReporter.setString("inifiniteLoopCheckStart", TimeUtils.formatDateTime(inifiniteLoopCheckStart))
                ErrorReporter.setLong("ms", ms)
                // The report keeps only the newest 1018 characters, prefixed with "[cut]".
                val maxLog = 1018
                var log = infiniteLoopLog
                if (log.length > maxLog) {
                    // For a 1500-character log, from is 482, so the substring is the last 1018
                    // characters.
                    var from = kotlin.math.max(0, log.length - maxLog)
                    log = "[cut]" + log.substring(from, from + maxLog)
                }
                ErrorReporter.setString("loopLog", log)
                throw RuntimeException("Infinite loop")
            }
        } else {
            if (TRACE) appendLog("inifiniteLoopCheckStart reset, name=${name}")
            inifiniteLoopCheckStart = ms
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        }
        if (TRACE) {
            appendLog("WeatherUpdater.validate(), name=${name}, running=${isEnabled}, name=${name}, weatherLoadTask=${weatherLoadTask}")
        }
        if (!isEnabled) {
            if (TRACE) appendLog("skip a")
            return
        }
        // Returns before the timer is stopped, so an armed timer keeps running while locked.
        if (InternetLock.isLocked()) {
            return
        }
        if (!this::request.isInitialized) return
        if (TRACE) appendLog("validate(), request...\n${request}")

        if (TRACE) {
            appendLog("skip c")
        }
        val locationId = request.locationId
        val requestId = request.requestId
        // Only the delay chosen in this pass may stay armed; while a load is in flight the timer
        // stays stopped and the finish listener drives the next pass.
        timer.stop()
        if (weatherLoadTask != null) {
            if (TRACE) appendLog("skip d")
            return
        }
        val weatherManager = WeatherManager.getInstance()
        // A load for the same location, request and provider may already be running elsewhere;
        // joining it avoids a duplicate download.
        val task: WeatherLoadTask? = weatherManager.findTask(locationId, requestId, request.selectedProviderId)
        if (task != null) {
            // A finished task would never fire its finish signal again, so joining it would stall
            // the updater.
            if (task.isFinished) throw IllegalStateException("Task is already finished")
            task.onFinishSignal.add(onWeatherTaskFinish)
            weatherLoadTask = task
            if (TRACE) appendLog("skip e")
            return
        }
        WeatherManager.getInstance().cache.fetch(
            request,
            OnCacheRecordReady()
        )
    }

    /**
     * For the main geo-location in background mode, looks up the best transient record; otherwise
     * a missing cached record triggers a plain request, and a present one goes to validateStep2.
     */
    private inner class OnCacheRecordReady : WeatherRecord.RecordCallback {
        override fun run(record: WeatherRecord?) {
            if (location == null) return
            if (TRACE) appendLog("WeatherUpdater.OnCacheRecordReady(), record.providerId=${record?.providerId}, request.providerId=${request.providerId}")
            if (location.isMainGeoLocation && background) {
                val locationManager: LocationManager = location.locationManager
                val requestId = request.requestId
                if (TRACE) {
                    appendLog("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                }
                // The location's own cached record is passed along as the fallback.
                locationManager.findBestTransientWeatherRecord(true, requestId, OnBestWeatherRecordReady(record))
                return
            }
            if (record == null) {
                appendLog("WeatherUpdater, record is null")
                sendRequest()
                return
            }
            validateStep2(record)
        }

    }

    /**
     * Clears forceUpdate, then decides: a record for another provider or station, or one with a
     * future download time, forces a request; an error schedules a retry from the download time;
     * otherwise the next check is download time plus cache age. Zero means request now, a past
     * time forces a request, and a future time arms the timer.
     */
    private fun validateStep2(record: WeatherRecord) {
        val locationId = request.locationId
        val requestId = request.requestId
        val nowGmt = TimeUtils.getGmtNow()
        if (TRACE) {
            appendLog("record.getDownloadTime()=${record.getDownloadTime()}")
        }
        request.forceUpdate = false
        // A record without a download time must not carry an error; otherwise this throws with the
        // error reported.
        if (record.getDownloadTime() == null) {
            record.error?.let {
                ErrorReporter.setString("error", "$it")
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }
        ErrorReporter.setString("record.getDownloadTime()", record.getDownloadTime())
        ErrorReporter.setString("error", "${record.error}")
        var downloadGmt = 0L
        var nextDownloadGmt = 0L
        // Without a download time, nextDownloadGmt stays 0 and a non-forced request follows below.
        if (record.getDownloadTime() != null) {
            val serverCacheAgeSec = record.getCacheAgeSec()
            val cacheProviderId = record.providerId
            val cacheStationId = record.stationId
            if (cacheProviderId == request.providerId &&
                cacheStationId == request.stationId
            ) {
                downloadGmt = record.getDownloadTimeMillis()
                // A zero download time is replaced by now, so the retry or cache schedule counts
                // from the present.
                if (downloadGmt == 0L) {
                    downloadGmt = TimeUtils.getGmtNow()
                    appendLog("WeatherUpdater.getNextDownloadGmt(), downloadTime missing")
                }
                val error = record.error
                if (error != null) {
                    appendLog("WeatherUpdater, locationId=${locationId}, requestId=${requestId}, node.error...\n${error}")
                    val errorSource = findErrorSource(error.id)
                    // Only resets here; the increment happens in onWeatherTaskFinish.
                    if (lastErrorSource != errorSource) {
                        retryCount = 0
                        lastErrorSource = errorSource
                    }
                    var retryIntervals = serverRetryIntervals
                    if (errorSource == ERROR_SOURCE_LAN) retryIntervals = LAN_RETRY_INTERVALS
                    // With the default server intervals, retryCount 0 or 1 gives 5 s, 2 gives 10
                    // s, 3 gives 60 s, and 6 or more gives 1800 s. For LAN errors, retryCount 3
                    // gives 5 s.
                    val intervalSec = if (retryCount == 0) retryIntervals[0] else retryIntervals[min(retryCount - 1, retryIntervals.size - 1)]
                    nextDownloadGmt = downloadGmt + intervalSec * 1000L
                    appendLog("WeatherUpdater, RETRY. retryCount=${retryCount}, intervalSec=${intervalSec}, name=${name}, lastTime=${downloadGmt}")
                } else {
                    // A download time ahead of now cannot anchor a schedule, so a fresh forced
                    // load is taken.
                    if (downloadGmt > nowGmt) {
                        appendLog(
                            "before sendRequest(), downloadTime.getTime() > gmtNow.getTime()" +
                                    ", downloadTime=${TimeUtils.formatDateTime(downloadGmt)}, gmtNow=${TimeUtils.formatDateTime(nowGmt)}" +
                                    ", record.downloadTime=${record.getDownloadTime()}" +
                                    ", locationId=${locationId}" +
                                    ", requestId=${requestId}"
                        )
                        request.forceUpdate = true
                        sendRequest()
                        return
                    }
                    // Example: downloaded at 10:00 with a cache age of 1800 s gives a next check
                    // at 10:30.
                    nextDownloadGmt = downloadGmt + serverCacheAgeSec * 1000
                }
            } else {
                if (TRACE) {
                    appendLog("before sendRequest(), cacheProviderId=${cacheProviderId}, request.providerId=${request.providerId}, cacheStationId=${cacheStationId}, request.stationId=${request.stationId}")
                }
                ErrorReporter.setString("cacheProviderId", cacheProviderId)
                ErrorReporter.setString("cacheStationId", cacheStationId)
                ErrorReporter.setString("request.providerId", request.providerId)
                ErrorReporter.setString("request.stationId", request.stationId)
                // The cached data belongs to another provider or station, so it is refreshed
                // regardless of its age.
                request.forceUpdate = true
                sendRequest()
                return
            }
        }
        if (nextDownloadGmt == 0L) {
            if (TRACE) appendLog("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest()
            return
        }
        // Example: a next check at 10:30 with now at 10:20 gives 600,000 ms.
        var delay = nextDownloadGmt - nowGmt
        if (TRACE) {
            appendLog("WeatherUpdater.validate(), name=${name}, delay=${delay / 1000 / 60} min" +
                    ", delay=${delay}" +
                    ", nextDownloadGmt=${TimeUtils.formatDateTime(nextDownloadGmt)}" +
                    ", gmt=${TimeUtils.formatGmt(TimeUtils.getGmtNow())}" +
                    ", downloadTime=${TimeUtils.formatDateTime(downloadGmt)}" +
                    ", downloadTimeText=${record.getDownloadTime()}" +
                    ", httpCacheAgeSec=${0}")
        }
        if (delay <= 0) {
            appendLog("delay <= 0, sendRequest(), delay=${delay}")
            if (TRACE) {
                appendLog("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=${delay}")
            }
            request.forceUpdate = true
            sendRequest()
            return
        }
        // When the timer fires, validate() fetches the cache again and repeats the decision.
        timer.setDelay(delay)
        timer.start()
    }

    /**
     * Prefers a valid best transient record over the location's own record. A valid record, or an
     * invalid one still within request.maxAgeMs of its download, only defers via the timer;
     * otherwise validateStep2 handles it like a cache hit.
     */
    private inner class OnBestWeatherRecordReady(private val record: WeatherRecord?) : WeatherRecord.RecordCallback {
        override fun run(bestRecord: WeatherRecord?) {
            if (!isEnabled) return
            val record = if (bestRecord != null && bestRecord.isValid()) bestRecord else this.record
            if (record == null) {
                appendLog("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }
            val nowGmt = TimeUtils.getGmtNow()
            if (TRACE) {
                appendLog("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=$record")
            }
            val downloadGmt = record.getDownloadTimeMillis()
            var nextDownloadGmt = downloadGmt + record.getCacheAgeSec() * 1000
            var updated = record.isValid()
            if (TRACE) appendLog("updated=${updated}, downloadDelay=${request.maxAgeMs}")
            // Grace period example: an invalid record downloaded at 10:00 with maxAgeMs of 15 min,
            // checked at 10:10, counts as updated with the next check at 10:15, 5 min away.
            if (!updated && request.maxAgeMs != 0L && !TimeUtils.isNaN(downloadGmt)) {
                nextDownloadGmt = downloadGmt + request.maxAgeMs
                if (nowGmt < nextDownloadGmt) {
                    appendLog("WeatherUpdater, updated is true because of downloadDelay")
                    updated = true
                }
            }
            if (updated) {
                // The schedule is based on downloadGmt, so a zero value throws instead of arming a
                // bogus delay.
                if (downloadGmt == 0L) throw IllegalStateException("downloadGmt is NaN")
                var delay = nextDownloadGmt - nowGmt
                if (TRACE) {
                    appendLog("WeatherUpdate, Deferring because bestWeatherRecord is updated" +
                            ", delay=${delay / 1000} sec" +
                            ", bestWeatherRecord.locationId=${record.locationId}")
                }
                // A negative delay is reported and corrected to 5 min.
                if (delay < 0) {
                    ErrorReporter.setLong("delay", delay)
                    ErrorReporter.setString("gmtNow", TimeUtils.formatDateTime(nowGmt))
                    ErrorReporter.setString("downloadGmt", TimeUtils.formatDateTime(downloadGmt))
                    ErrorReporter.setString("nextDownloadGmt", TimeUtils.formatDateTime(nextDownloadGmt))
                    ErrorReporter.setLong("bestWeatherRecord.getExpireAgeSec()", record.expireAgeSec)
                    ErrorReporter.recordException(IllegalStateException("WeatherUpdater, delay < 0"))
                    delay = 5 * 60 * 1000L
                }
                timer.setDelay(delay)
                timer.start()
                return
            }
            // The chosen record may belong to another provider or station; validateStep2 then
            // forces a request.
            validateStep2(record)
        }

    }

    /**
     * Loop-guard limits, error source codes and retry interval tables, all intervals in seconds.
     */
    companion object {
        private const val INFINITE_LOOP_CHECK_SECONDS = 5
        private const val INFINITE_LOOP_CHECK_COUNT = 50
        private const val ERROR_SOURCE_UNKNOWN = 0
        private const val ERROR_SOURCE_LAN = 1
        private const val ERROR_SOURCE_NO_CONNECTION = 2
        private const val ERROR_SOURCE_NO = -1
        @JvmField
        var TRACE = false
        /**
         * Shorter than the server intervals, so LAN failures are retried more quickly.
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(1, 1, 5, 10, 20, 60, 60 * 5)
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(5, 10, 60, 60 * 5, 60 * 15, 60 * 30)
        /**
         * In the same seconds-based form that setServerRetryIntervals accepts.
         */
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS = intArrayOf(60 * 5, 60 * 10, 60 * 15, 60 * 30)
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(60 * 10, 60 * 20, 60 * 40)
    }
}
