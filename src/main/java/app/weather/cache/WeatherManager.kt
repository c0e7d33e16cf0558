/*
 * Holds the app-wide choice of weather provider for "current" and "forecast" requests, tracks
 * running weather load tasks, and filters server responses before they reach the cache. It is
 * reached through one lazily created shared instance. A provider id resolves in this order: the
 * user's selection, then the home providers when enabled, then a fixed default per request.
 * Selection changes, event-bus changes and user reports set a dirty flag, and notifyChangedIfDirty
 * turns that flag into a single CHANGE event. Successful responses are kept for one minute in a
 * history, which is checked when a download starts so that repeated identical requests get
 * reported.
 */
package app.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.ErrorReporter
import rs.lib.mp.DebugConfig
import app.core.AppLog
import rs.lib.mp.Threads
import rs.lib.mp.disk.CacheDirectory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeUtils
import rs.lib.mp.url.UrlParams
import rs.lib.mp.url.UrlUtil
import app.weather.cache2.WeatherCache
import kotlinx.serialization.json.jsonObject

/**
 * The constructor is private, so every caller shares the instance built by the companion's lazy.
 */
class WeatherManager private constructor() {
    /**
     * A null value means the user has chosen nothing. setProviderId rejects "" and readState maps
     * "" to null, so an empty id is never stored here.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    private var dirty = false
    var homeProviders: HomeProviders? = null
        private set
    /**
     * Fired from addTask with a NewTaskEvent for each task that is registered.
     */
    val taskAddedEvent = EventDispatcher<Event>()
    @JvmField
    var changeEvent = EventDispatcher<Event>()
    @JvmField
    var taskFinishedEvent = EventDispatcher<Event>()
    @JvmField
    var homeProvidersEnabled = true
    /**
     * Tasks that are still running: addTask adds them, onLoadTaskFinished removes them, and
     * findTask searches them in insertion order.
     */
    private val loadTasks = ArrayList<WeatherLoadTask>()
    /**
     * Weather related data will be stored in this folder
     */
    val weatherDirectory: String = CacheDirectory.instance.cacheDirPath + "/weather"

    /**
     * Every read checks for the main thread, so cacheListener and onServerRequestFinished, which
     * use the cache, must run there too.
     */
    val cache: WeatherCache = WeatherCache(weatherDirectory)
        get() {
            Threads.getMainThreadController().checkThread()
            return field
        }

    /** The weather that the user reported. */
    @JvmField
    val userCache = app.weather.cache.WeatherCache()

    @JvmField
    val eventBus = WeatherEventBus()

    /**
     * Returns true for failed tasks so their result still goes on to the cache. Only a successful
     * response without a "weather" object is rejected.
     */
    private fun validateResponse(task: WeatherDownloadTask): Boolean {
        if (!task.isSuccess) return true
        val json = checkNotNull(task.json).jsonObject
        val weather = JsonHelper.getJsonObject(json, "weather")
        if (weather == null) {
            ErrorReporter.setCustomKey("json", json.toString())
            ErrorReporter.setCustomKey("response.data", task.rawJson)
            ErrorReporter.setCustomKey("url", task.url)
            val e: Exception = IllegalStateException("weather is null")
            if (DebugConfig.isDebug) throw e
            // Only debug builds throw; release builds report to ErrorReporter and return false, so
            // onServerRequestFinished skips the cache update and the history entry for this
            // response.
            ErrorReporter.logException(e)
            return false
        }
        val url = task.url
        // Debug-only check on forecasts. An interval whose "sky/clouds" value is "sunny", for
        // example, throws with the URL in the message.
        if (DebugConfig.isDebug && "forecast" == task.request.requestId) {
            val intervals = JsonHelper.getArray(JsonHelper.getJsonObject(weather, "intervals"), "interval")

            if (intervals != null) for (intervalJson in intervals) {
                intervalJson as JsonObject
                var value = JsonHelper.getString(JsonHelper.getJsonObject(intervalJson, "sky/clouds"), "value")
                if (value != null) {
                    if (value != "clear" && value != "fair" && value != "partlyCloudy" && value != "mostlyCloudy" && value != "overcast") {
                        throw RuntimeException("unexpected cloud value, value=\"$value\"\nurl=$url")
                    }
                }
                var precipitation = JsonHelper.getJsonObject(intervalJson, "sky/precipitation")
                if (precipitation != null) {
                    value = JsonHelper.getString(precipitation, "intensity")
                    if (value != null && value != "unknown" && value != "heavy" && value != "regular" && value != "light") {
                        throw RuntimeException("unexpected intensity value, value=\"$value\"\nurl=$url")
                    }
                }
            }
        }
        return true
    }

    /**
     * url holds the normalized request URL with citem removed, so two requests that differ only in
     * citem count as the same.
     */
    class HistoryEntry {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }

    /**
     * Flushes the cache first, then raises the dirty flag and dispatches at once, so each
     * event-bus change yields one CHANGE event.
     */
    private val cacheListener = object : EventListener<WeatherEventBus> {
        override fun onEvent(f: WeatherEventBus) {
            cache.flush()
            markDirty()
            notifyChangedIfDirty()
        }
    }

    init {
        eventBus.onChange.add(cacheListener)
        // The user's report (userCache.invalidate) is a change of the weather too.
        userCache.listeners.add(EventListener<app.weather.cache.WeatherCache> { markDirty(); notifyChangedIfDirty() })
    }

    private val history = ArrayList<HistoryEntry>()

    /**
     * Entries older than 60000 ms are pruned along the way. With an entry at time t, a matching
     * URL at t+30000 is reported, while at t+61000 the entry is removed instead. URLs containing
     * "manual" are never reported, and each matching entry logs its own report.
     */
    private fun warnOnDuplicateRequest(url: String) {
        val citem = UrlParams.getParameter(url, "citem")
        var remainder = UrlUtil.normalize(url)
        remainder = UrlUtil.removeParameter(remainder, "citem")
        var now = TimeUtils.currentGmtTime()
        val i = history.iterator()
        while (i.hasNext()) {
            val item = i.next()
            val timeOut = now - item.timestamp > 60000L
            if (timeOut) {
                i.remove()
                continue
            }
            if (remainder != item.url) continue
            if (remainder.indexOf("manual") != -1) continue
            ErrorReporter.setCustomKey("prev.timestamp", TimeUtils.formatGmt(item.timestamp))
            ErrorReporter.setCustomKey("prev.url", item.url)
            ErrorReporter.setCustomKey("prev.citem", item.citem)
            ErrorReporter.setCustomKey("url", remainder)
            ErrorReporter.setCustomKey("citem", citem)
            ErrorReporter.setCustomKey("gmtNow", TimeUtils.formatGmt(now))
            ErrorReporter.logException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
        }
    }

    /**
     * Skips the user's selection and falls back to the fixed default when no home provider is set
     * for this request.
     */
    @JvmName("resolveProviderId")
    fun resolveProviderId(requestId: String): String {
        if (homeProvidersEnabled) {
            val homeProviders = homeProviders
            if (homeProviders != null) {
                val providerId = homeProviders.getProviderId(requestId)
                if (providerId != null) return providerId
            }
        }
        return getDefaultProviderIdFor(requestId)
    }

    /**
     * The user's selection wins over the home providers and the defaults.
     */
    fun findProviderId(requestId: String): String {
        Threads.getMainThreadController().checkThread()
        val providerId = getSelectedProviderId(requestId)
        return if (providerId != null) providerId else this.resolveProviderId(requestId)
    }

    /**
     * The empty-string check runs before the thread check. Passing the current value returns
     * without an event, and null clears the selection. Only "current" and "forecast" are accepted
     * here, although getSelectedProviderId also answers "nowcasting".
     */
    fun setProviderId(requestId: String, providerId: String?) {
        if (providerId == "") throw IllegalArgumentException("id cannot be an empty String")
        Threads.getMainThreadController().checkThread()
        when(requestId) {
            "current" -> {
                if (currentProviderId == providerId) return
                currentProviderId = providerId
            }
            "forecast" -> {
                if (forecastProviderId == providerId) return
                forecastProviderId = providerId
            }
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
        markDirty()
        notifyChangedIfDirty()
    }

    /**
     * Keys match those read by readState. The home-provider object is stored under
     * "firstHomeProviders" only when home providers exist.
     */
    fun writeState(map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "currentProviderId", currentProviderId)
        JsonHelper.putString(map, "forecastProviderId", forecastProviderId)
        val homeProviders = homeProviders
        if (homeProviders != null) {
            val firstHomeJson = LinkedHashMap<String, JsonElement>()
            JsonHelper.putObject(map, "firstHomeProviders", JsonObject(firstHomeJson))
            homeProviders.writeJson(firstHomeJson)
        }
    }


    /**
     * The flag is cleared before dispatch, so several markDirty calls followed by one notify
     * produce a single event.
     */
    fun notifyChangedIfDirty() {
        if (!dirty) return
        dirty = false
        changeEvent.dispatch(Event(Event.CHANGE))
    }

    /**
     * Replaces any earlier home providers and marks the state dirty without dispatching; a later
     * notifyChangedIfDirty sends the event.
     */
    fun createHomeProviders(homeName: String?): HomeProviders {
        val result = HomeProviders(this, homeName)
        homeProviders = result
        markDirty()
        return result
    }

    /**
     * This differs from getDefaultProviderIdFor, which never returns "nws".
     */
    val defaultProviderId: String = "nws"
        get() {
            Threads.getMainThreadController().checkThread()
            return field
        }

    /**
     * Returns the first running task with the same location and request. With no selected provider
     * it matches only tasks whose request has no selectedProviderId. Otherwise it compares against
     * the request's providerId, so a task that resolved to that provider also matches.
     */
    fun findTask(locationId: String, requestId: String, selectedProviderId: String?): WeatherLoadTask? {
        Threads.getMainThreadController().checkThread()
        for (task in loadTasks) {
            val r = task.request
            if (locationId != r.locationId) continue
            if (requestId != r.requestId) continue

            // without a selected provider only tasks without one match, otherwise the task's providerId has to match
            if (selectedProviderId == null) {
                if (r.selectedProviderId != null) continue
            } else if (selectedProviderId != r.providerId) {
                continue
            }


            return task
        }
        return null
    }

    /** The forecast provider that only places in the USA get. */
    fun getUsaForecastProviderId(): String = "nws"

    /**
     * Any request other than "current", unknown ones included, gets "yrno".
     */
    fun getDefaultProviderIdFor(requestId: String): String {
        // metar for current, yrno otherwise
        return if (requestId == "current") "metar" else "yrno"
    }

    /**
     * Selected by user providerId
     */
    fun getSelectedProviderId(requestId: String): String? {
        // "nowcasting" always yields a fixed id, so hasProvider("nowcasting") is always true. Ids
        // it does not know throw.
        Threads.getMainThreadController().checkThread()
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
    }


    /**
     * Falls back to the default provider's title when the selected id has no title in the table.
     */
    fun getProviderTitle(requestId: String, selectedProviderId: String?): String? {
        return if (selectedProviderId != null) getProviderTitle(selectedProviderId)
                ?: getProviderTitle(getDefaultProviderIdFor(requestId))
        else
            getProviderTitle(getDefaultProviderIdFor(requestId))
    }

    /**
     * Order matters: cancelled tasks are dropped, invalid responses skip both the cache and the
     * history, and only then is the history updated.
     */
    fun onServerRequestFinished(task: WeatherDownloadTask) {
        if (task.isCancelled) return
        if (!validateResponse(task)) return
        cache.handleDownloadTask(task)
        val url = task.url
        val citem = UrlParams.getParameter(url, "citem")
        var remainder = UrlUtil.normalize(url)

        remainder = UrlUtil.removeParameter(remainder, "citem")
        if (task.isSuccess) {
            val entry = HistoryEntry()
            entry.timestamp = TimeUtils.currentGmtTime()
            entry.url = remainder
            entry.citem = citem
            AppLog.log("WeatherManager, add successful server request\ngmt=" + TimeUtils.formatGmt(entry.timestamp) + "\nurl=" + remainder + ", citem=" + citem)
            history.add(entry)
        } else {
            val error = task.error
            if (error != null) {
                val i = history.iterator()
                while (i.hasNext()) {
                    val item = i.next()
                    if (remainder == item.url) {
                        i.remove()
                    }
                }
            }
        }
    }

    /**
     * Runs before the new response is recorded, so it compares only against earlier successful
     * requests.
     */
    fun onTaskStart(task: WeatherDownloadTask) {
        warnOnDuplicateRequest(task.url)
    }


    /**
     * The task is removed even when cancelled, but a cancelled task fires no taskFinishedEvent.
     * Failed tasks are logged and still dispatched.
     */
    fun onLoadTaskFinished(e: TaskEvent) {
        Threads.getMainThreadController().checkThread()
        val task = e.task as WeatherLoadTask

        val index = loadTasks.indexOf(task)
        if (index != -1) {
            loadTasks.removeAt(index)
        } else {
            AppLog.warning("WeatherManager.onWeatherTaskFinish(), index not found")
        }

        if (task.isCancelled) return
        if (task.error != null) {
            AppLog.log("WeatherManager.onWeatherTaskFinish(), error...\n" + task.error)
        }

        taskFinishedEvent.dispatch(e)
    }

    fun addTask(task: WeatherLoadTask) {
        Threads.getMainThreadController().checkThread()
        loadTasks.add(task)
        val event = NewTaskEvent(task)
        taskAddedEvent.dispatch(event)
    }

    fun markDirty() {
        dirty = true
    }

    /**
     * Unlike findProviderId, the fixed defaults do not count: this is true only with a user
     * selection or a home provider. Unknown request ids throw through getSelectedProviderId.
     */
    fun hasProvider(requestId: String): Boolean {
        var providerId = getSelectedProviderId(requestId)
        if (providerId == null && homeProvidersEnabled) {
            val provider = homeProviders
            if (provider != null) {
                providerId = provider.getProviderId(requestId)
            }
        }
        return providerId != null
    }

    fun hasTask(locationId: String, requestId: String, providerId: String?): Boolean {
        Threads.getMainThreadController().checkThread()
        return findTask(locationId, requestId, providerId) != null
    }

    /**
     * Empty strings become null for both ids. homeProviders is always replaced by the factory
     * result, and no dirty flag is set.
     */
    fun readState(json: JsonObject?) {
        val current = JsonHelper.getString(json, "currentProviderId")
        currentProviderId = if (current == "") null else current
        val forecast = JsonHelper.getString(json, "forecastProviderId")
        forecastProviderId = if (forecast != "") forecast else null
        homeProviders = HomeProviders.factory.create(this, JsonHelper.getJsonObject(json, "firstHomeProviders"))
    }

    /**
     * getInstance, geti, instance and weatherManager all return the same lazily built
     * WeatherManager.
     */
    companion object {
        @JvmField
        val providerIds = arrayOf("metar", "foreca-nowcasting", "foreca", "yrno", "owm")

        @JvmField
        val currentProviderIds = arrayOf("yrno", "foreca", "owm")

        @JvmField
        val forecastProviderIds = arrayOf("yrno", "foreca", "owm")

        @JvmStatic
        fun getInstance() = getSharedInstance()

        @JvmStatic
        fun geti() = getSharedInstance()

        @JvmField
        val companion = this
        val instance: WeatherManager
            @JvmName("instance") get() = getSharedInstance()
        val weatherManager: WeatherManager get() = getSharedInstance()

        fun getSharedInstance(): WeatherManager = instanceLazy.value

        /**
         * Title to display in the UI
         */
        @JvmStatic
        fun getProviderTitle(id: String): String? {
            // Returns null for ids missing from the title table.
            val titles = providerTitles
            return titles.get(id)
        }

        /**
         * Ids without a short title fall back to the full one: "owm" gives "OWM", while "yrno"
         * gives "met.no".
         */
        @JvmStatic
        fun getShortProviderTitle(id: String): String? {
            val titles = shortProviderTitles
            return titles.get(id) ?: getProviderTitle(id)
        }

        /**
         * Kotlin's default lazy is synchronized, so the first access from any thread creates
         * exactly one instance.
         */
        private val instanceLazy = lazy { WeatherManager() }

        /**
         * Built on first lookup and shared by getProviderTitle and, as the fallback,
         * getShortProviderTitle.
         */
        private val providerTitlesLazy = lazy {
            val result = HashMap<String, String>()
            result.put("metar", "METAR")
            result.put("yrno", "met.no")
            result.put("owm", "Open Weather Map")
            result.put("nws", "National Weather Service")
            result.put("foreca", "Foreca")
            result.put("foreca-nowcasting", "Nowcasting")
            result
        }


        private val shortProviderTitlesLazy = lazy {
            val result = HashMap<String, String>()
            result.put("owm", "OWM")
            result.put("nws", "NWS")
            result
        }

        private val providerTitles: HashMap<String, String> get() = providerTitlesLazy.value

        private val shortProviderTitles: HashMap<String, String> get() = shortProviderTitlesLazy.value
    }

}
