/*
 * Keeps the current-moment weather of one location in step with the shared weather cache and
 * tracks whether that data has gone stale. A request is built from the location and the chosen
 * provider. A CacheRecordTask reads the matching record, or a transient geo record, or a debug
 * JSON override. cacheRecordReady copies the record into weather, restarts the expiration timer
 * and dispatches onChange. Global WeatherManager events (new load tasks, cache changes, provider
 * changes) are subscribed on the main thread in init and removed in dispose, and each one rebuilds
 * the request and rereads the cache. Most methods assert either the main thread or the location's
 * thread controller, so callers must stay on those threads.
 */
package yo.lib.model.location.weather

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.ErrorReporter
import app.core.AppLog
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventMessage
import rs.lib.mp.locale.RsLocale
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.Threads
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.time.Timer
import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import app.weather.cache.MomentWeatherData
import app.weather.cache.WeatherLoadTask
import app.weather.cache.WeatherManager
import app.weather.cache.WeatherRequest
import app.weather.cache2.MomentWeather
import app.weather.cache2.WeatherCache
import app.weather.cache2.WeatherRecord
import app.weather.model.Link

class CurrentWeather(private val myLocation: Location) {

    /**
     * cacheRecordReady updates this object in place through clear or copyFrom; the field itself is
     * not reassigned here.
     */
    @JvmField
    var weather: MomentWeatherData = MomentWeatherData()

    var weatherLink: Link = Link()
        private set

    /**
     * Dispatched after every cache record is applied, including a null one, and whenever the
     * expired flag actually flips.
     */
    @JvmField
    var onChange: EventDispatcher<Event> = EventDispatcher()

    /**
     * Re-dispatches WeatherManager load tasks that match this location, the "current" request and
     * the selected provider.
     */
    @JvmField
    var onNewTask = EventDispatcher<Event>()

    /**
     * Provider of the last applied record; it is left unchanged when a null record clears the
     * weather.
     */
    var lastResponseProviderId: String? = null
        private set

    /**
     * Set true by the timer tick or when applied data is already past its age limit; reset to
     * false each time a record is applied.
     */
    private var isExpired: Boolean = false

    private var myIsAutoUpdate: Boolean = false

    /**
     * Copied into maxAgeMs of every request built by createRequest.
     */
    private var myDownloadDelay: Long = 0

    /**
     * Passed to createWeatherRequest; changing it triggers a cache reread and gives the auto
     * updater a new request.
     */
    private var myMainProviderId: String? = null

    private val myThreadController: ThreadController = myLocation.threadController

    /**
     * Its delay and repeat count are overwritten by updateExpired before each start; a single tick
     * marks the data expired.
     */
    private val myExpirationTimer: Timer = Timer(1000L, 1)

    private val tickExpired = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            setExpired(true)
        }
    }

    private val onWeatherLoadTaskLaunch = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            weatherLoadTaskLaunch(value)
        }
    }

    private val onWeatherChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            weatherChange(value)
        }
    }

    private val onGlobalProviderChange = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            globalProviderChange()
        }
    }

    /**
     * Enabled through setAutoUpdate; its request is replaced whenever the provider, delay or
     * location changes.
     */
    val autoUpdater: WeatherUpdater

    /**
     * Download time of the last applied record, in milliseconds.
     */
    @JvmField
    var downloadGmt: Long = 0

    /**
     * The latest cache read; a newer read cancels this one once the newer one starts.
     */
    private var myWeatherUpdateTask: CacheRecordTask? = null

    // when set, replaces the record loaded from the cache
    private var myDebugJson: JsonObject? = null

    /**
     * Checked by the event handlers and tasks because dispose posts its unsubscription, so events
     * can still arrive before it runs.
     */
    private var myIsDisposed: Boolean = false

    /**
     * When true, the age limit rises from 3 to 8 hours, unless the station is a PWS, which always
     * gets 80 minutes.
     */
    @JvmField
    var presentationSafeExpirationAge: Boolean = false

    /**
     * Cancelled tasks are ignored so a superseded read never overwrites newer data; the debug JSON
     * is cleared so it applies to a single completed read.
     */
    private val onWeatherUpdateFinish = object : Task2.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as CacheRecordTask
            if (task.isCancelled()) return
            myDebugJson = null
            cacheRecordReady(task.currentRecord)
        }
    }

    val updateTime: Long
        get() = weather.updateTime.longValue

    init {
        myExpirationTimer.onTick.add(tickExpired)
        autoUpdater = WeatherUpdater(myLocation)
        autoUpdater.name = "current/" + myLocation.name
        // Subscription to the global WeatherManager events is posted to the main thread (Threads.get()),
        // because the handlers assert that thread. dispose() removes them through the same kind of
        // post.
        Threads.get().post {
            val manager = WeatherManager.instance
            manager.taskAddedEvent.add(onWeatherLoadTaskLaunch)
            manager.cache.changeSignal.add(onWeatherChange)
            manager.changeEvent.add(onGlobalProviderChange)
        }
    }

    /**
     * Throws IllegalStateException when mainId is null; setDownloadDelay and globalProviderChange
     * check for that first, but other callers do not.
     */
    fun createRequest(): WeatherRequest {
        Threads.get().assertThread()
        val id = myLocation.mainId ?: throw IllegalStateException("locationId is null")
        val manager: LocationManager = myLocation.locationManager
        val r = manager.createWeatherRequest(id, "current", myMainProviderId)
        r.maxAgeMs = myDownloadDelay
        r.citem = myLocation.clientItem
        return r
    }

    /**
     * The JSON is picked up by the next CacheRecordTask that starts; marking the whole delta makes
     * the location report a full change.
     */
    fun setDebugJson(json: JsonObject?) {
        myDebugJson = json
        myLocation.delta.all = true
    }

    /**
     * The timer and the updater stop at once on the location thread; cancelling the running read
     * and unsubscribing happen later on the main thread.
     */
    fun dispose() {
        myThreadController.assertThread()
        myIsDisposed = true
        myExpirationTimer.reset()
        autoUpdater.dispose()
        Threads.get().post {
            val t = myWeatherUpdateTask
            t?.cancel()
            myWeatherUpdateTask = null
            val manager = WeatherManager.instance
            manager.taskAddedEvent.remove(onWeatherLoadTaskLaunch)
            manager.cache.changeSignal.remove(onWeatherChange)
            manager.changeEvent.remove(onGlobalProviderChange)
        }
    }

    fun setAutoUpdate(value: Boolean) {
        myThreadController.assertThread()
        if (myIsAutoUpdate == value) return

        myIsAutoUpdate = value
        autoUpdater.setEnabled(value)
    }

    /**
     * No thread assertion here; when mainId is null it returns before storing, so the delay is not
     * remembered and a later call with the same value tries again.
     */
    fun setDownloadDelay(value: Long) {
        if (myDownloadDelay == value) return

        AppLog.i("CurrentWeather.setDownloadDelay(), delay=" + value + ", client=" + myLocation.clientItem)
        if (myLocation.mainId == null) {
            return
        }
        myDownloadDelay = value
        val request = createRequest()
        autoUpdater.setRequest(request)
    }

    /**
     * Rereads the cache right away and hands the same request to the auto updater.
     */
    fun setMainProviderId(value: String?) {
        Threads.get().assertThread()
        if (myMainProviderId == value) return

        myMainProviderId = value
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    /**
     * Unlike locationChange, this also starts a non-forced network load alongside the cache
     * reread.
     */
    private fun globalProviderChange() {
        Threads.get().assertThread()
        if (myLocation.mainId == null) {
            return
        }
        val request = createRequest()
        updateWeather(request)
        loadWeather(false)
        autoUpdater.setRequest(request)
    }

    fun locationChange() {
        Threads.get().assertThread()
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    fun have(): Boolean {
        return weather.have
    }

    override fun toString(): String {
        return StringBuilder()
            .append("provider=").append(lastResponseProviderId)
            .append("\n")
            .append("expired=").append(isExpired())
            .append("\n")
            .append(weather.toString())
            .toString()
    }

    /**
     * The single flag drives all three: manual, forced update and bypassing the server cache.
     */
    fun loadWeather(force: Boolean): WeatherLoadTask {
        // For example, loadWeather(true) is a manual, forced load that bypasses the server cache.
        return loadWeather(force, force, force)
    }

    /**
     * Returns the already running task for the same request if there is one.
     */
    fun loadWeather(manual: Boolean, forceUpdate: Boolean, ignoreServerCache: Boolean): WeatherLoadTask {
        Threads.get().assertThread()
        val request = createRequest()
        request.setForceUpdate(forceUpdate)
        request.setIgnoreServerCache(ignoreServerCache)
        request.manual = manual
        // The lookup matches only location, "current" and provider, so a running task is returned
        // even when its force and manual flags differ from the ones just set.
        val foundTask = WeatherManager.instance.findTask(request.locationId, "current", request.selectedProviderId)
        if (foundTask != null) {
            return foundTask
        }
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * The old task is cancelled only when the new one reports its start, so a result from the old
     * task that finishes before then is still applied.
     */
    private fun updateWeather(request: WeatherRequest) {
        Threads.get().assertThread()
        val oldTask = myWeatherUpdateTask
        val task = CacheRecordTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish

        task.onStartSignal.once(object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                Threads.get().assertThread()
                myLocation.weather.weatherUpdateStart(task)
                if (oldTask != null && oldTask.isRunning()) {
                    oldTask.cancel()
                }
            }
        })
        myWeatherUpdateTask = task
        task.start()
    }

    /**
     * A null record clears the weather; onChange is dispatched in both cases.
     */
    private fun cacheRecordReady(record: MomentWeather?) {
        myThreadController.assertThread()
        if (record == null) {
            weather.clear()
        } else {
            val data = record.momentData
            lastResponseProviderId = data.providerId
            weather.copyFrom(data)
            // A record may carry an error as well as data; both are kept.
            val error = record.error
            if (error != null) {
                weather.setError(error)
            }
            weather.reset()
            weatherLink = record.momentData.link
            downloadGmt = record.getDownloadTimeMillis()
            updateExpired()
        }
        val e = EventMessage(Event.change(), Any())
        onChange.dispatchEvent(e)
    }

    /**
     * Example with the default limit of 10800 s and an update one hour old: age is 3600, expireIn
     * is 7,200,000 ms and the timer waits 7,201,000 ms. At an age of 11000 the result is negative
     * and the data expires at once.
     */
    private fun updateExpired() {
        myThreadController.assertThread()
        setExpired(false)
        myExpirationTimer.reset()
        val updateTime = weather.updateTime.longValue
        if (TimeUtils.isNaN(updateTime)) return

        // The age is in whole seconds, truncated toward zero.
        val age = ((TimeUtils.currentGmt() - updateTime) / 1000f).toLong()
        // An update time in the future leaves the data unexpired with no timer running.
        if (age < 0) {
            return
        }

        var expirationAgeSec: Long = DEFAULT_EXPIRATION_AGE_SEC
        if (presentationSafeExpirationAge) {
            expirationAgeSec = PRESENTATION_SAFE_EXPIRATION_AGE_SEC
        }
        val stationInfo = myLocation.info?.getStationInfo()
        // PWS data gets the shortest limit and overrides the presentation-safe choice.
        if (stationInfo?.isPws == true) {
            expirationAgeSec = PWS_EXPIRATION_AGE_SEC
        }
        val expireIn = (expirationAgeSec - age) * 1000
        if (expireIn < 0) {
            setExpired(true)
        } else {
            // one extra second so that the timer fires after the expiration moment
            myExpirationTimer.setDelay(expireIn + 1000)
            myExpirationTimer.setRepeatCount(1)
            myExpirationTimer.start()
        }
    }

    fun isExpired(): Boolean {
        myThreadController.assertThread()
        return isExpired
    }

    /**
     * Dispatches only on an actual change, so repeated timer ticks or resets cause no extra
     * events.
     */
    fun setExpired(expired: Boolean) {
        myThreadController.assertThread()
        if (isExpired == expired) return

        isExpired = expired
        val e = EventMessage(Event.change(), Any())
        onChange.dispatchEvent(e)
    }

    /**
     * Rereads only when the changed entry is this location's "current" request, compared against
     * mainInfo's id.
     */
    private fun weatherChange(b: Event?) {
        Threads.get().assertThread()
        if (myIsDisposed) return

        if (myLocation.mainId == null) return

        val e: WeatherCache.ChangeEvent = b as WeatherCache.ChangeEvent
        val locationId = e.locationId
        val requestId = e.requestId
        if (locationId == myLocation.mainInfo?.id && requestId == "current") {
            updateWeather(createRequest())
        }
    }

    /**
     * The provider is checked against the one the location manager currently selects, not against
     * myMainProviderId.
     */
    private fun weatherLoadTaskLaunch(b: Event?) {
        Threads.get().assertThread()
        if (myIsDisposed) return

        if (myLocation.mainId == null) return

        val event = b as NewTaskEvent
        val task = event.task as WeatherLoadTask
        val request = task.request
        val id = myLocation.mainInfo?.id
        if (request.locationId == id
            && request.requestId == "current"
            && request.selectedProviderId == myLocation.locationManager.findSelectedProviderId(id, "current")
        ) {
            val e = NewTaskEvent(task)
            onNewTask.dispatchEvent(e)
        }
    }

    /**
     * Captures the location's ids and flags at construction on the main thread; it throws
     * NullPointerException if mainInfo is null.
     */
    class CacheRecordTask(host: CurrentWeather, request: WeatherRequest) : Task2() {
        private val myHost: CurrentWeather
        private val myRequest: WeatherRequest
        var currentRecord: MomentWeather? = null
        private val myLocationManager: LocationManager
        private val myResolvedId: String
        private val myClientItem: String?
        private val myIsGeoLocation: Boolean
        private var myDebugJson: JsonObject? = null

        init {
            Threads.get().assertThread()
            myHost = host
            myRequest = request
            val location = myHost.myLocation
            myLocationManager = location.locationManager
            myResolvedId = location.mainInfo?.id ?: throw NullPointerException("location.mainInfo is null")
            myClientItem = location.clientItem
            myIsGeoLocation = location.isMainGeoLocation
        }

        /**
         * A geo location first tries the best transient record and falls back to a normal cache
         * fetch when there is none.
         */
        override fun doStart() {
            Threads.get().assertThread()
            myDebugJson = myHost.myDebugJson
            val cache: WeatherCache = WeatherManager.instance.cache
            if (myIsGeoLocation) {
                myLocationManager.findBestTransientWeatherRecord(
                    true,
                    "current",
                    object : WeatherRecord.RecordCallback {
                        override fun run(record: WeatherRecord?) {
                            if (record == null) {
                                cache.fetch(myRequest, OnRecordReady())
                                return
                            }
                            mainRecordReady(record)
                        }
                    })
            } else {
                cache.fetch(myRequest, OnRecordReady())
            }
        }

        /**
         * A debug JSON replaces whatever record was fetched; cancellation and disposal are checked
         * afterwards, so such a record is discarded silently.
         */
        private fun mainRecordReady(record: WeatherRecord?) {
            var record = record
            Threads.get().assertThread()
            if (myDebugJson != null) {
                record = MomentWeather(myResolvedId, "current", "metar")
                record.load(myDebugJson)
            }
            if (isCancelled()) return
            if (myHost.myIsDisposed) return

            // A disposed location ends the task with an error instead of a record.
            if (myHost.myLocation.isDisposed) {
                val error = RsError("error", RsLocale.translate("Error"))
                errorFinish(error)
                return
            }
            if (record != null) {
                // A record of the wrong type is reported and the task finishes with currentRecord
                // still null.
                if (record !is MomentWeather) {
                    ErrorReporter.putValue("record", record.toString())
                    ErrorReporter.report(TypeCastException("record is not CurrentWeatherRecord"))
                    done()
                    return
                }
                // A clone is stored, so the host receives its own MomentWeather object rather than
                // the cache's record.
                currentRecord = record.clone() as MomentWeather
            }
            done()
        }

        private inner class OnRecordReady : WeatherRecord.RecordCallback {
            override fun run(record: WeatherRecord?) {
                Threads.get().assertThread()
                mainRecordReady(record)
            }
        }
    }

    /**
     * In seconds: 10800 (3 h), 28800 (8 h) and 4800 (80 min).
     */
    companion object {
        private val DEFAULT_EXPIRATION_AGE_SEC: Long = 3 * 60 * 60
        private val PRESENTATION_SAFE_EXPIRATION_AGE_SEC: Long = 8 * 60 * 60
        private val PWS_EXPIRATION_AGE_SEC: Long = 80 * 60
    }
}
