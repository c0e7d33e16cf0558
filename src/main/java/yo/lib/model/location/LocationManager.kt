/*
 * Keeps the location state for the weather screens on one thread: the selected location, what
 * "#home" resolves to, the ordered list of recent and favorite locations, and which provider
 * serves weather requests for a location. Setters and mutators record what changed by raising
 * flags on a pending LocationManagerDelta obtained through requestDelta(). apply() then hands that
 * delta to onChange from a posted main-thread runnable and clears it, so callers can batch several
 * changes before one apply(). The "#home" alias is resolved at each use from the geo location, the
 * fixed home, the IP-detected location or a built-in id, in that order. Geo monitoring and IP
 * detection report back through listeners that raise delta flags, and the JSON read and write
 * methods restore and save the favorites and recents state.
 */
package yo.lib.model.location

import android.content.Context
import app.weather.ids.LocationIds
import app.weather.cache.WeatherManager
import app.weather.cache.WeatherRequest
import app.weather.cache2.WeatherRecord
import app.core.AppLog
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsRunnable
import rs.lib.mp.DebugConfig
import rs.lib.mp.ErrorReporter
import core.lib.RsSystemContext
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.math.FloatFormatter
import rs.lib.mp.math.GeoMath
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.Threads
import rs.lib.mp.time.Timer
import yo.lib.model.location.geo.GeoLocationInfo
import yo.lib.model.location.geo.IGeoLocationMonitor

/**
 * Most members first call assertThread(), which checks the thread only while
 * isMainThreadProtectionEnabled is true, so until then calls from any thread pass unchecked.
 */
class LocationManager {
    private val context: Context = RsSystemContext.getContext()
    @JvmField
    var onChange = Signal<Event>()
    @JvmField
    var onRecentMoved = Signal<RecentMoved>()
    /**
     * Holds the id as selected, which may be the "#home" alias rather than a resolved id; only
     * selectLocation() and readFavoriteLocationsJson() change it.
     */
    var selectedId: String? = "#home"
        get() {
            assertThread()
            return field
        }
        private set(value) {
            assertThread()
            field = value
        }
    /**
     * Assigning a different monitor disposes the previous one. The new one is subscribed and asked
     * to monitor at once only when monitoring is already active; otherwise
     * updateGeoLocationWatching() subscribes it when monitoring is turned on.
     */
    var geoLocationMonitor: IGeoLocationMonitor? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            val oldValue = field
            if (oldValue == value) return
            oldValue?.dispose()
            field = value
            if (isMonitoringGeoLocation && value != null) {
                value.onLastGeoLocationChange.add(onLastGeoLocationChange)
                value.requestMonitoring()
            }
        }
    /**
     * Toggling changes what resolveId("#home") returns, so the home flag is raised before
     * monitoring is started or stopped to match the new value.
     */
    var isGeoLocationEnabled = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta().home = true
            updateGeoLocationWatching()
        }
    /**
     * Whether this manager is currently subscribed to the monitor; kept apart from
     * isGeoLocationEnabled so updateGeoLocationWatching() acts only on transitions.
     */
    private var isMonitoringGeoLocation = false
    /**
     * Created by start() with a 60 000 ms period and stopped and cleared by dispose(); nothing in
     * this class listens to it.
     */
    var liveTimer: Timer? = null
        get() {
            assertThread()
            return field
        }

    /**
     * The user-chosen or first auto-detected home, used by resolveId("#home") whenever the geo
     * location gives no id. Replacing one non-null home with another moves the old home into
     * recents and raises the all flag; every change raises the home flag. A null value is reported
     * but still stored.
     */
    var fixedHomeId: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (fixedHomeId == value) {
                return
            }
            if (value == null) {
                ErrorReporter.reportError(IllegalStateException("setFixedHomeId(), fixedHomeId is null"))
            }
            val oldFixedHomeId = field
            field = value
            if (value != null && oldFixedHomeId != null) {
                // Keep the replaced home in recents
                putToRecents(oldFixedHomeId)
                requestDelta().all = true
            }
            requestDelta().home = true
        }

    /**
     * One instance for the manager's lifetime; its locationId is the geo-detected home, read by
     * resolveId() and by the transient weather search as the reference point.
     */
    val geoLocationInfo: GeoLocationInfo = GeoLocationInfo()
        get() = (field)

    /**
     * Ordered recent ids; putToRecents() and setFavoriteLocationAndMoveToTop() insert right after
     * the leading run of favorites, so favorites gather at the front. Each id is expected to have
     * an entry in recentLocationMap.
     */
    var recentLocations: MutableList<String> = ArrayList<String>()
        get() {
            assertThread()
            return field
        }

    /**
     * Favorite flag per id in recentLocations. Several methods fetch entries with checkNotNull or
     * a cast, so the list and the map must hold the same ids.
     */
    private val recentLocationMap = HashMap<String, RecentLocation>()
    /**
     * Pending change set; null when nothing changed since the last apply().
     */
    private var delta: LocationManagerDelta? = null
    /**
     * Set by startIpLocationDetectTask(); cleared on successful finish or by dispose(), but left
     * in place when the task fails or is cancelled.
     */
    var ipLocationDetectTask: LocationInfoDownloadTask? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }
    /**
     * Filled from the IP detection result or restored from JSON; third choice when resolving
     * "#home".
     */
    var ipLocationInfo: IpLocationInfo? = null
        get() {
            assertThread()
            return field
        }
    /**
     * Not thread-guarded itself; also copies the flag onto ipLocationInfo, if one exists at that
     * moment, and onto geoLocationInfo.
     */
    var isMainThreadProtectionEnabled: Boolean = false
        set(value) {
            field = value
            ipLocationInfo?.let { it.isMainThreadProtectionEnabled = value }
            geoLocationInfo.mainThreadProtectionEnabled = value
        }

    /**
     * Threshold for how far old geo-location can be from new one to reuse its weather during live updates.
     */
    var transientWeatherRadiusMeters = 15000L
        set(value) {
            // Compared with a strict less-than in deepFindBestTransientWeatherRecord(); with
            // 15000, a visited place 14.9 km from the current geo home qualifies and one exactly
            // 15 km away does not.
            assertThread()
            if (field == value) return
            field = value
        }

    /**
     * Runs when the monitor reports a new position. With no fixed home yet, the geo location
     * becomes the fixed home through addFirstAutoDetectedLocation() and the home and
     * lastGeoLocation flags are raised; with geo-location enabled the home flag is raised. apply()
     * then publishes whatever delta is pending. geoLocationInfo.locationId must be set when there
     * is no fixed home, or this throws.
     */
    private val onLastGeoLocationChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            assertThread()
            if (fixedHomeId == null) {
                val info = LocationInfoCollection.geti()[geoLocationInfo.locationId ?: throw IllegalStateException("Required value was null.")]
                addFirstAutoDetectedLocation(info)
                requestDelta().home = true
                requestDelta().lastGeoLocation = true
            }
            if (isGeoLocationEnabled) {
                requestDelta().home = true
            }
            apply()
        }
    }

    /**
     * On success stores the detected server id as ipLocationInfo, marks the downloaded info as
     * auto-detected with a fixed landscape id, applies it, and publishes a full change. Cancelled
     * or failed runs return early and leave both the listener and ipLocationDetectTask in place.
     */
    private val onIpLocationDetectFinish = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            assertThread()
            val task = (event as TaskEvent).task as LocationInfoDownloadTask
            if (task.isCancelled) {
                return
            }

            val error = task.error
            if (error != null) {
                AppLog.warning("ipLocationDetect task error...\n$error")
                return
            }

            // Unsubscribes before dropping the reference so this listener does not run again for
            // the same task.
            task.onFinishSignal.remove(this)
            ipLocationDetectTask = null
            val info = checkNotNull(task.info)
            ipLocationInfo = IpLocationInfo().also {
                it.locationId = info.serverInfo.id
            }
            AppLog.info("ip location detected...\n$info")
            info.setLandscapeId("com.yowindow.village")
            info.setAutoDetected(true)
            info.apply()
            invalidate()
            apply()
        }
    }


    init {
        assertThread()
    }

    private fun assertThread() {
        if (!isMainThreadProtectionEnabled) {
            return
        }
        Threads.getMainThreadController().checkThread()
    }

    /**
     * Searches visitedLocationIds from geoLocationIndex down to 0 for a cached record taken near
     * the current geo home. Each step loads one visited location's record: if that place is
     * outside the radius the search ends with null, if its record is valid it is returned,
     * otherwise the next lower index is searched and a fallback is chosen from both results.
     * Recursion depth equals the number of places tried, and the cache callback decides on which
     * thread each step runs.
     */
    private fun deepFindBestTransientWeatherRecord(
        async: Boolean,
        requestId: String,
        geoLocationIndex: Int,
        callback: WeatherRecord.RecordCallback
    ) {
        assertThread()
        val geoLocationsIds = checkNotNull(geoLocationMonitor).visitedLocationIds

        // value null is the signal to the end of search
        if (geoLocationIndex == -1) {
            callback.run(null)
            return
        }

        val geoLocationId = geoLocationsIds[geoLocationIndex]
        val oldGeoLocationInfo = LocationInfoCollection.geti()[geoLocationId]
        val oldGeoLocationRequest = createWeatherRequest(geoLocationId, requestId)
        WeatherManager.getInstance().cache.getRecord(oldGeoLocationRequest, object : WeatherRecord.RecordCallback {
            override fun run(oldRecord: WeatherRecord?) {
                val oldGeoPosition = oldGeoLocationInfo.getEarthPosition()
                val info = LocationInfoCollection.geti()[geoLocationInfo.locationId ?: throw IllegalStateException("Required value was null.")]
                val homePosition = info.getEarthPosition()
                // The distance is treated as meters: it is compared with
                // transientWeatherRadiusMeters and logged divided by 1E3.
                val distance = GeoMath.distance(
                    oldGeoPosition.latitude,
                    oldGeoPosition.longitude,
                    homePosition.latitude,
                    homePosition.longitude
                )

                val inRadius = distance < transientWeatherRadiusMeters
                val ok = oldRecord?.isValid() ?: false

                if (TRACE_RECENT_WEATHER_SEARCH) {
                    AppLog.info(
                        "old geo-location, name=${oldGeoLocationInfo.name}, id=${oldGeoLocationInfo.id}, distance=${distance / 1E3f}, insideRadius=${inRadius}, expired=${oldRecord?.isExpired() ?: "null"}, updated=${oldRecord?.let { ok } ?: "null"}, home name=${info.name}"
                    )
                }

                // The first place outside the radius ends the whole search, without looking at
                // lower indices.
                if (!inRadius) {
                    callback.run(null)
                    return
                }

                if (ok) {
                    callback.run(oldRecord)
                    return
                }

                // return not updated record if task failed
                deepFindBestTransientWeatherRecord(
                    async,
                    requestId,
                    geoLocationIndex - 1,
                    object : WeatherRecord.RecordCallback {
                        // Fallback order after the lower indices were searched: a valid lower
                        // record, then this place's unexpired record with a download time, then
                        // the lower unexpired record with a download time, then this place's
                        // record with any download time, else null. Example: this record expired
                        // but downloaded and the lower result null gives this record.
                        override fun run(record: WeatherRecord?) {
                            if (record != null && record.isValid()) {
                                callback.run(record)
                                return
                            }

                            if (oldRecord != null && !oldRecord.isExpired()) {
                                if (oldRecord.getDownloadTime() != null) {
                                    callback.run(oldRecord)
                                    return
                                }

                                ErrorReporter.reportError(IllegalStateException("record.getDownloadTime() is null"))
                            }

                            if (record != null && !record.isExpired()) {
                                if (record.getDownloadTime() != null) {
                                    callback.run(record)
                                    return
                                }
                                ErrorReporter.reportError(IllegalStateException("record.getDownloadTime() is null"))
                            }

                            if (oldRecord?.getDownloadTime() != null) {
                                callback.run(oldRecord)
                            } else {
                                callback.run(null)
                            }
                        }
                    }
                )
            }
        })
    }

    private fun dispatchOnChange(delta: LocationManagerDelta?) {
        assertThread()
        val event = DataEvent(Event.changeType(), delta)
        onChange.dispatch(event)
    }

    /**
     * Counts only the leading run of favorites; scanning stops at the first plain entry, so a
     * favorite placed further down is ignored. Returns -1 for an empty list or one starting with a
     * plain recent; for [fav, fav, plain, fav] it returns 1.
     */
    private fun findLastFavoriteLocationIndex(): Int {
        assertThread()
        var lastIndex = -1
        for (i in recentLocations.indices) {
            val locationId = recentLocations[i]
            val location = checkNotNull(recentLocationMap[locationId])
            if (!location.isFavorite) {
                break
            }
            lastIndex = i
        }
        return lastIndex
    }

    /**
     * Drops plain recents from the tail while the list exceeds MAX_RECENT_LOCATIONS_COUNT,
     * removing each from both collections. It stops at a favorite at the tail, so the list can
     * stay above the limit when favorites fill the end. Example: 71 entries with a plain last
     * entry shrink to 70.
     */
    private fun purgeOldRecents() {
        assertThread()
        while (recentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
            val locationId = recentLocations[recentLocations.size - 1]
            val location = recentLocationMap[locationId] as RecentLocation
            if (location.isFavorite) {
                break
            }
            recentLocations.removeAt(recentLocations.size - 1)
            recentLocationMap.remove(locationId)
            if (DebugConfig.isDebug && recentLocations.contains(locationId)) {
                throw IllegalStateException("Duplicate location id $locationId")
            } else {
                AppLog.debug(LOG_TAG, "removeOldRecents: removing $locationId")
            }
        }
    }

    /**
     * Acts only when isGeoLocationEnabled differs from isMonitoringGeoLocation. The flag is
     * updated even when no monitor is set, so a monitor assigned later is subscribed by the
     * geoLocationMonitor setter instead.
     */
    private fun updateGeoLocationWatching() {
        assertThread()
        val watch = isGeoLocationEnabled
        if (isMonitoringGeoLocation == watch) {
            return
        }
        isMonitoringGeoLocation = watch
        val monitor = geoLocationMonitor
        if (!watch && monitor != null) {
            monitor.onLastGeoLocationChange.remove(onLastGeoLocationChange)
            monitor.releaseMonitoring()
        } else {
            monitor?.let {
                it.onLastGeoLocationChange.add(onLastGeoLocationChange)
                it.requestMonitoring()
            }
        }
    }

    /**
     * Makes the detected location the fixed home and selects "#home" with autoDetect true, which
     * keeps it out of recents. For a district the landscape rule is applied to its city's info: it
     * keeps the landscape id that IP detection assigns, any other is replaced with "#global". A
     * null info still selects "#home".
     */
    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        assertThread()
        if (info != null) {
            info.setAutoDetected(true)
            val locationId = info.id
            val serverLocationInfo = info.serverInfo
            var definedCityInfo = info
            if (serverLocationInfo.isDistrict) {
                // for district advise city info location
                val cityLocationInfo = LocationInfoCollection.geti()[serverLocationInfo.cityId ?: throw IllegalStateException("Required value was null.")]
                definedCityInfo = cityLocationInfo
            }

            if ("com.yowindow.village" != definedCityInfo.getLandscapeId()) {
                definedCityInfo.setLandscapeId("#global")
            }
            fixedHomeId = locationId
        }
        selectLocation("#home", true)
    }

    /**
     * Takes the pending delta and clears it at once, so changes made later start a new delta, then
     * posts the dispatch to the main thread; returns false when nothing was pending. Listeners see
     * the change only after the current call stack finishes.
     */
    fun apply(): Boolean {
        assertThread()
        val controller = Threads.getMainThreadController()
        val delta = this.delta
        if (delta != null) {
            this.delta = null
            controller.post(object : RsRunnable {
                override fun run() {
                    dispatchOnChange(delta)
                }
            })
            return true
        } else {
            return false
        }
    }

    /**
     * Empties both recent collections together and raises the all flag; nothing is published until
     * apply().
     */
    fun clearRecents() {
        assertThread()
        recentLocations.clear()
        recentLocationMap.clear()
        invalidate()
    }

    fun createWeatherRequest(locationId: String?, requestId: String?): WeatherRequest {
        assertThread()
        return createWeatherRequest(locationId, requestId, null)
    }

    /**
     * Accepts only "current", "forecast" and "nowcasting", and ids that are non-empty after prefix
     * stripping, then builds the request for the resolved id so "#home" becomes a concrete id. A
     * given providerId serves as both the request provider and the selected provider; otherwise
     * they come from resolveProviderId() and findSelectedProviderId(), which can differ.
     * Current-weather requests also carry the city's station id.
     */
    fun createWeatherRequest(locationId: String?, requestId: String?, providerId: String?): WeatherRequest {
        assertThread()
        requireNotNull(locationId) { "locationId is null" }
        require(LocationIds.stripPrefix(locationId) != "") { "locationId is an empty string" }
        requireNotNull(requestId) { "requestId is null" }
        require("current" == requestId || "forecast" == requestId || "nowcasting" == requestId) { "Unexpected requestId=$requestId" }

        val cityLocationId = checkNotNull(resolveId(locationId))
        val result = WeatherRequest(cityLocationId, requestId, providerId ?: resolveProviderId(locationId, requestId))
        result.setSelectedProviderId(providerId ?: findSelectedProviderId(locationId, requestId))
        if ("current" == requestId) {
            result.params = HashMap()
            val cityId = checkNotNull(resolveCityId(cityLocationId))
            val info = LocationInfoCollection.geti()[cityId]
            result.setStationId(info.getStationInfo()?.id)
        }
        return result
    }

    /**
     * Unsubscribes from and disposes the monitor, which must be set or this throws, then cancels
     * any IP detection and stops the live timer.
     */
    fun dispose() {
        assertThread()
        if (isMonitoringGeoLocation) {
            checkNotNull(geoLocationMonitor).onLastGeoLocationChange.remove(onLastGeoLocationChange)
            isMonitoringGeoLocation = false
        }
        checkNotNull(geoLocationMonitor).dispose()
        ipLocationDetectTask?.let {
            it.cancel()
            ipLocationDetectTask = null
        }
        liveTimer?.let {
            it.stop()
            liveTimer = null
        }
    }

    /**
     * With no visited geo locations, returns the cached record for the resolved home; otherwise
     * starts the backwards search at the last visited index. The async flag is only passed along.
     */
    fun findBestTransientWeatherRecord(async: Boolean, requestId: String, callback: WeatherRecord.RecordCallback) {
        assertThread()
        val geoLocationsIds = checkNotNull(geoLocationMonitor).visitedLocationIds
        if (geoLocationsIds.size == 0) {
            val request = createWeatherRequest(resolveHomeId(), requestId)
            if (TRACE_RECENT_WEATHER_SEARCH) {
                AppLog.info("No geo-locations found, looking for resolved home weather, request...\n$request")
            }
            WeatherManager.getInstance().cache.getRecord(request, object : WeatherRecord.RecordCallback {
                override fun run(record: WeatherRecord?) {
                    if (TRACE_RECENT_WEATHER_SEARCH) {
                        AppLog.info("resolved home, record...\n$record")
                    }
                    callback.run(record)
                }
            })
            return
        }

        if (TRACE_RECENT_WEATHER_SEARCH) {
            AppLog.info("Start searching for best weather in visited geo-locations, requestId=$requestId...")
        }
        deepFindBestTransientWeatherRecord(async, requestId, geoLocationsIds.size - 1, object : WeatherRecord.RecordCallback {
            override fun run(record: WeatherRecord?) {
                callback.run(record)
            }
        })
    }

    /**
     * Looks for provider in location, then in weather manager.
     * Helper for resolveProviderId().
     */
    fun findSelectedProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        // Returns null when the resolved location is unknown. Otherwise the location's own choice
        // wins, then the weather manager's, and the USA-only forecast provider is swapped out for
        // a location outside the USA.
        val cityLocationId = resolveCityId(locationId)
        val cityLocationInfo = LocationInfoCollection.geti().getOrNull(cityLocationId) ?: return null

        if ("#home" == locationId && "current" == requestId && cityLocationInfo.getStationInfo() != null) {
            // Home with station info, take the location's provider for current weather
            return cityLocationInfo.getProviderId("current")
        }

        // look for location selected provider id
        var providerId = cityLocationInfo.getProviderId(requestId)
        if (providerId == null && WeatherManager.getInstance().hasProvider(requestId)) {
            // fall back to the provider id stored in weather manager
            providerId = WeatherManager.getInstance().findProviderId(requestId)
        }
        if ("forecast" == requestId && "nws" == providerId && !cityLocationInfo.isUsa) {
            // NWS is used for USA only, take yrno elsewhere
            providerId = "yrno"
        }

        return providerId
    }

    /**
     * Returns the first entry, which is a favorite whenever the list starts with favorites, so it
     * is the latest selection only when there are none.
     */
    fun getRecentLocation(): String? {
        assertThread()
        return if (recentLocations.isEmpty()) null else recentLocations[0]
    }

    fun getLastGeoLocationId(): String? {
        assertThread()
        return geoLocationInfo.locationId
    }

    fun hasRecent(locationId: String?): Boolean {
        assertThread()
        return recentLocations.indexOf(locationId) != -1
    }

    /**
     * Raises the all flag; listeners hear of it only after apply().
     */
    fun invalidate() {
        assertThread()
        requestDelta().all = true
    }

    /**
     * The id must be in recents, since the cast fails for an unknown id.
     */
    fun isFavorite(id: String?): Boolean {
        assertThread()
        val recentLocation = recentLocationMap[id] as RecentLocation
        return recentLocation.isFavorite
    }

    fun isFixedHomeDefined(): Boolean {
        return fixedHomeId != null
    }

    /**
     * False both when no task exists and when the last one is no longer running.
     */
    fun isIpLocationDetectTaskPending(): Boolean {
        assertThread()
        return ipLocationDetectTask?.isRunning ?: false
    }

    /**
     * Bulk restore into empty recents, marking every entry favorite; a repeated id is skipped, or
     * throws in debug builds. Unlike the single-id form it raises no delta flag.
     */
    fun putToRecents(recents: List<String>) {
        assertThread()
        AppLog.debug(LOG_TAG, "putToRecents: recents.size")
        check(recentLocations.isEmpty() && recentLocationMap.isEmpty()) { "Recents NOT empty" }
        var i = 0
        val n = recents.size
        while (i < n) {
            val locationId = recents[i]
            if (!recentLocations.contains(locationId)) {
                recentLocations.add(locationId)
                recentLocationMap[locationId] = RecentLocation(true)
            } else {
                if (DebugConfig.isDebug) {
                    throw IllegalStateException("Duplicate location $locationId")
                }
            }
            i++
        }
    }

    /**
     * Inserts, then trims to the limit; "#home" is reported here and again in putToRecents(),
     * which stores its resolved id instead.
     */
    fun putToRecentsAndPurgeOld(id: String) {
        assertThread()
        if ("#home" == id) {
            val e = IllegalStateException("Home location not allowed in recents")
            if (DebugConfig.isDebug) {
                throw e
            } else {
                ErrorReporter.reportError(e)
            }
        }
        putToRecents(id)
        purgeOldRecents()
    }

    /**
     * Restores geo, IP, home and selection state from saved JSON, reading geoLocationEnabled,
     * geoLocation, lastGeoLocation, ipLocation, homeLocationId and selectedId. fixedHomeId is
     * cleared first so an absent or unknown home leaves none, and the home is restored before
     * selectedId so an unresolvable selection can fall back to it. Setting isGeoLocationEnabled
     * here may start or stop monitoring. A null parent changes nothing.
     */
    fun readFavoriteLocationsJson(parent: JsonObject?) {
        assertThread()
        if (parent == null) {
            return
        }

        fixedHomeId = null
        isGeoLocationEnabled = JsonHelper.getBoolean(parent, "geoLocationEnabled", false)
        val geoLocationJson = JsonHelper.instance.getElement(parent, "geoLocation")?.jsonObject
        val lastGeoLocationJson = JsonHelper.instance.getElement(parent, "lastGeoLocation")?.jsonObject
        if (geoLocationJson != null || lastGeoLocationJson != null) {
            geoLocationInfo.readJson(geoLocationJson, lastGeoLocationJson)
            geoLocationInfo.apply()
        }

        val ipLocationJson = JsonHelper.instance.getElement(parent, "ipLocation")?.jsonObject
        if (ipLocationJson != null) {
            var info = ipLocationInfo
            if (info == null) {
                info = IpLocationInfo()
                ipLocationInfo = info
            }
            info.readJson(ipLocationJson)
        }

        val homeId: String? = JsonHelper.getString(parent, "homeLocationId")
        if (homeId != null) {
            if (LocationInfoCollection.geti().getOrNull(homeId) != null) {
                try {
                    fixedHomeId = homeId
                } catch (e: DuplicateRecentLocationException) {
                    AppLog.error(e)
                    ErrorReporter.reportError(e)
                }
            } else {
                AppLog.warning("home not found in LocationInfoCollection, homeId=$homeId")
            }
        }
        // A selection whose resolved id has no location info falls back to the fixed home, or to
        // "#home" when none is set.
        var selectedId: String? = JsonHelper.getString(parent, "selectedId")
        if (selectedId != null) {
            val resolvedselectedId = resolveId(selectedId)
            if (LocationInfoCollection.geti().getOrNull(resolvedselectedId) == null) {
                AppLog.warning("selectedId not found in LocationInfoCollection, resolvedSelectedId=$resolvedselectedId")
                selectedId = fixedHomeId
                if (selectedId == null) {
                    selectedId = "#home"
                }
            }
            this.selectedId = selectedId
        }

        requestDelta().all = true
    }

    fun readRecentLocationsJson(parent: JsonObject?) {
        readRecentLocationsJson(parent, false)
    }

    /**
     * Replaces recentLocations with entries from the "location" array, in stored order, qualifying
     * each id and skipping non-objects and ids without location info. Only the first
     * MAX_RECENT_LOCATIONS_COUNT array elements are read, so skipped elements shrink the result.
     * With skipNotFavorites every entry is marked favorite.
     */
    fun readRecentLocationsJson(parent: JsonObject?, skipNotFavorites: Boolean) {
        assertThread()
        if (parent == null) {
            return
        }
        val array = JsonHelper.instance.getElement(parent, "location") as JsonArray
        val n = MAX_RECENT_LOCATIONS_COUNT.coerceAtMost(array.size)
        recentLocations = ArrayList<String>()
        AppLog.debug(LOG_TAG, "readRecentLocationsJson: count")
        for (i in 0 until n) {
            val ob = array[i]

            if (ob !is JsonObject) {
                ErrorReporter.setKey("ob", ob.toString())
                ErrorReporter.reportError(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val id = JsonHelper.getString(ob, "id") ?: throw NullPointerException("id is null")
            var isFavorite = JsonHelper.getBoolean(ob, "isFavorite", false)
            if (skipNotFavorites) {
                isFavorite = true
            }
            val qualifiedLocationId = LocationIds.qualifyId(id)
            if (LocationInfoCollection.geti().getOrNull(qualifiedLocationId) == null) {
                AppLog.warning("LocationManager.readRecentLocationsJson() info missing, location restore skipped")
                ErrorReporter.setKey("id", qualifiedLocationId)
                ErrorReporter.reportError(IllegalStateException("info missing, location restore skipped"))
                continue
            }

            recentLocations.add(qualifiedLocationId)
            recentLocationMap[qualifiedLocationId] = RecentLocation(isFavorite)
        }
        requestDelta().all = true
    }

    /**
     * Removes every occurrence of the id from the list and then its map entry, raising the recents
     * flag. In debug builds a copy left after the first removal throws instead.
     */
    fun removeRecent(locationId: String) {
        assertThread()
        AppLog.debug(LOG_TAG, "removeRecent: locationId")

        var i: kotlin.collections.MutableIterator<*>
        recentLocations.remove(locationId)
        if (DebugConfig.isDebug && recentLocations.contains(locationId)) {
            throw DuplicateRecentLocationException("Location was NOT removed $locationId")
        } else {
            i = recentLocations.iterator()
        }

        while (i.hasNext()) {
            if (i.next() == locationId) {
                i.remove()
            }
        }
        this.recentLocationMap.remove(locationId)
        requestDelta().recents = true
    }

    /**
     * Creates the pending delta lazily so all changes before one apply() share it and are
     * dispatched together.
     */
    fun requestDelta(): LocationManagerDelta {
        assertThread()
        var result = delta
        if (result == null) {
            result = LocationManagerDelta()
            delta = result
        }
        return result
    }

    /**
     * Resolves aliases first, then asks the location info for its city; an unknown location is
     * reported and gives null.
     */
    fun resolveCityId(locationId: String?): String? {
        assertThread()
        val resolvedLocationId = resolveId(locationId)
        val info = LocationInfoCollection.geti().getOrNull(resolvedLocationId)
        if (info == null) {
            ErrorReporter.setKey("locationId", locationId)
            ErrorReporter.reportError(IllegalStateException("location not found for id"))
            return null
        }
        return info.resolveCityId()
    }

    /**
     * Ignores user selections: the server's provider for the city, else the weather manager's
     * default.
     */
    fun resolveDefaultProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        val cityId = resolveCityId(locationId)
        val location = LocationInfoCollection.geti()[cityId ?: throw IllegalStateException("Required value was null.")]
        val providerId: String? = location.serverInfo.getProviderId(requestId)
        return providerId ?: WeatherManager.getInstance().findProviderId(requestId)
    }

    /**
     * resolveId() returns a non-null id for "#home" in every branch.
     */
    fun resolveHomeId(): String {
        assertThread()
        return resolveId("#home") ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Order for "#home": the geo location when enabled and known, then the fixed home, the IP
     * location, and finally a built-in id. Other ids go through LocationIds.normalizeId().
     * Example: with geo-location disabled and a fixed home set, the fixed home is returned even if
     * a geo position is known.
     */
    fun resolveId(id: String?): String? {
        // Resolves home for example
        assertThread()
        if (id == null) {
            return null
        }

        if ("#home" == id) {
            if (isGeoLocationEnabled) {
                val fromGeoLocation = geoLocationInfo.locationId
                if (fromGeoLocation != null) {
                    return fromGeoLocation
                }
            }
            if (fixedHomeId != null) {
                return fixedHomeId
            }
            val fromIpLocation = ipLocationInfo?.locationId
            if (fromIpLocation != null) {
                return fromIpLocation
            }
            return "2640729"
        }

        return LocationIds.normalizeId(id)
    }

    /**
     * Chain: the explicit choice from findSelectedProviderId(), the weather manager's selected
     * provider, the server's provider for the city, the USA forecast provider for USA cities, then
     * the weather manager's default. The USA-only forecast swap is applied last to whatever was
     * found.
     */
    fun resolveProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        val cityId = resolveCityId(locationId)
        val location = LocationInfoCollection.geti()[cityId ?: throw IllegalStateException("Required value was null.")]
        var providerId = findSelectedProviderId(locationId, requestId)
        if (providerId == null) {
            providerId = WeatherManager.getInstance().getSelectedProviderId(requestId)
        }
        if (providerId == null) {
            providerId = location.serverInfo.getProviderId(requestId)
        }
        if (providerId == null && "forecast" == requestId && location.isUsa) {
            providerId = WeatherManager.getInstance().getUsaForecastProviderId()
        }
        if (providerId == null) {
            providerId = WeatherManager.getInstance().findProviderId(requestId)
        }
        return if ("forecast" == requestId && "nws" == providerId && !location.isUsa) "yrno" else providerId
    }

    /**
     * Selects "#home" before fixing the home id; when "#home" is already selected only the home id
     * changes, and the setter still raises the home flag.
     */
    fun selectHomeLocation(info: LocationInfo) {
        assertThread()
        val locationId = info.id
        selectLocation("#home", true)
        fixedHomeId = locationId
    }

    /**
     * Manual selection, so the resolved location is put into recents.
     */
    fun selectLocation(id: String) {
        assertThread()
        selectLocation(id, false)
    }

    /**
     * Changes only the flag without moving the entry, so a new favorite can sit after plain
     * recents and is then not counted by findLastFavoriteLocationIndex(). "#home" and ids not in
     * recents throw; an unchanged flag returns without raising a delta flag.
     */
    fun setFavoriteLocation(locationId: String, favorite: Boolean) {
        assertThread()
        AppLog.debug(LOG_TAG, "setFavoriteLocation: $locationId -> $favorite")
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        val id = resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        if (id == "") {
            ErrorReporter.reportError(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentLocationMap.containsKey(id)) {
            throw RuntimeException("unknown location id$id")
        }
        val data = checkNotNull(recentLocationMap[id])
        if (data.isFavorite == favorite) {
            return
        }
        data.isFavorite = favorite
        requestDelta().selection = true
    }

    /**
     * After changing the flag, moves the entry to just after the leading favorites and fires
     * onRecentMoved. Example: [A*, B, C] with C favored removes C from index 2, finds the last
     * favorite at 0 and inserts at 1, giving [A*, C*, B]. Unfavoring A in [A*, C*, B] removes A,
     * finds C at 0 and gives [C*, A, B].
     */
    fun setFavoriteLocationAndMoveToTop(locationId: String, favorite: Boolean) {
        assertThread()
        AppLog.debug(LOG_TAG, "setFavoriteLocation: locationId, favorite")
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        val id = resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        if (id == "") {
            ErrorReporter.reportError(IllegalStateException("locationId can't be null or empty"))
        }
        if (!recentLocationMap.containsKey(id)) {
            throw RuntimeException("unknown location id$id")
        }
        val data = checkNotNull(recentLocationMap[id])
        if (data.isFavorite == favorite) {
            return
        }
        data.isFavorite = favorite
        val currentIndex = recentLocations.indexOf(id)
        recentLocations.remove(id)
        val nextIndex = findLastFavoriteLocationIndex() + 1
        if (DebugConfig.isDebug && recentLocations.contains(locationId)) {
            throw IllegalStateException("Duplicate location $locationId")
        }
        if (!recentLocations.contains(locationId)) {
            recentLocations.add(nextIndex, id)
        }
        onRecentMoved.dispatch(RecentMoved(currentIndex, nextIndex, LocationIds.normalizeId(locationId)))
        requestDelta().selection = true
    }

    /**
     * Throws when an IP location is already known; otherwise starts a download of the "auto"
     * location and keeps the task so isIpLocationDetectTaskPending() and dispose() can reach it.
     * The result arrives through onIpLocationDetectFinish.
     */
    fun startIpLocationDetectTask(): LocationInfoDownloadTask {
        assertThread()

        if (ipLocationInfo != null) {
            throw IllegalStateException("ipLocationInfo is already known")
        }

        val request = ServerLocationInfoRequest("auto")
        request.clientItem = "IpLocationDetectTask"

        val task = LocationInfoDownloadTask(request, this)
        task.name = "IpLocationDetectTask"
        task.onFinishSignal.add(onIpLocationDetectFinish)
        task.start()

        ipLocationDetectTask = task

        return task
    }

    /**
     * Starts geo monitoring if it is enabled, then creates and starts a new one-minute timer.
     */
    fun start() {
        assertThread()
        updateGeoLocationWatching()

        val timer = Timer(60 * 1000L)
        timer.start()
        liveTimer = timer
    }

    /**
     * Exchanges the positions of two resolved ids in place; the favorite flags stay with their
     * ids, and both ids must be present in recents.
     */
    fun swapRecents(fromLocationId: String, toLocationId: String) {
        if ("#home" == fromLocationId) {
            throw RuntimeException("Home location not")
        }
        if ("#home" == toLocationId) {
            throw RuntimeException("Home location not")
        }
        val fromId = resolveId(fromLocationId) ?: throw IllegalStateException("Required value was null.")
        val toId = resolveId(toLocationId) ?: throw IllegalStateException("Required value was null.")
        val fromIndex = recentLocations.indexOf(fromId)
        val toIndex = recentLocations.indexOf(toId)
        AppLog.logf("LocationManager", "swapRecents: from %d, to %ds", fromIndex, toIndex)
        recentLocations[fromIndex] = toId
        recentLocations[toIndex] = fromId
        requestDelta().selection = true
    }

    /**
     * Passes a null callback, so the record found is not handed back to the caller.
     */
    fun updateWeatherFromCache(locationId: String?, requestId: String?) {
        assertThread()
        val request = createWeatherRequest(locationId, requestId)
        WeatherManager.getInstance().cache.getRecord(request, null)
    }

    /**
     * Writes the keys that readFavoriteLocationsJson() reads, except lastGeoLocation; geoLocation
     * is always written and ipLocation only when known.
     */
    fun writeFavoriteLocationsJson(parent: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putBoolean(parent, "geoLocationEnabled", isGeoLocationEnabled, false)
        JsonHelper.putString(parent, "homeLocationId", fixedHomeId)
        JsonHelper.putString(parent, "selectedId", selectedId)

        val json = mutableMapOf<String, JsonElement>()
        geoLocationInfo.writeJson(json)
        parent["geoLocation"] = JsonObject(json)

        val ipLocationJson = ipLocationInfo?.let { info ->
            val json = mutableMapOf<String, JsonElement>()
            info.writeJson(json)
            json
        }
        if (ipLocationJson != null) {
            parent["ipLocation"] = JsonObject(ipLocationJson)
        }

    }

    /**
     * Entries whose location info is gone are reported and skipped, and isFavorite is written only
     * when true, matching the false default used when reading.
     */
    fun writeRecentLocationsJson(map: MutableMap<String, JsonElement>) {
        AppLog.debug(LOG_TAG, "writeRecentLocationsJson: recentLocations.size")
        val array: MutableList<JsonElement> = ArrayList<JsonElement>()
        map["location"] = JsonArray(array)
        for (i in recentLocations.indices) {
            val id = recentLocations[i]
            val recentLocation = checkNotNull(recentLocationMap[id])
            val info: LocationInfo? = LocationInfoCollection.geti().getOrNull(id)
            if (info == null) {
                ErrorReporter.setKey("id", id)
                ErrorReporter.reportError(IllegalStateException("location info is null, save skipped"))
                continue
            }

            val json = mutableMapOf<String, JsonElement>()
            JsonHelper.putString(json, "id", id)
            if (recentLocation.isFavorite) {
                JsonHelper.putBoolean(json, "isFavorite", true, false)
            }

            array.add(JsonObject(json))
        }
    }

    /**
     * Selecting the current id again does nothing. Without autoDetect, a resolvable id with known
     * info is put into recents before selection, while an id without info is reported, thrown in
     * development builds, and not selected. With autoDetect the id is selected without touching
     * recents.
     */
    fun selectLocation(id: String, autoDetect: Boolean) {
        assertThread()
        AppLog.debug(LOG_TAG, "selectLocation: id=" + id + ", sr=" + autoDetect)
        if (selectedId == id) {
            return
        }
        val resolvedId = resolveId(id)
        if (resolvedId != null && !autoDetect) {
            if ("#home" == id) {
                val e = IllegalStateException("Home location not allowed in recents")
                if (DebugConfig.isDebug) {
                    throw e
                } else {
                    ErrorReporter.reportError(e)
                }
            }

            val info = LocationInfoCollection.geti().getOrNull(resolvedId)
            if (info == null) {
                ErrorReporter.setKey("id", id)
                val e = IllegalStateException("info missing")
                if (DebugConfig.isDevelopment) {
                    throw e
                } else {
                    ErrorReporter.reportError(e)
                }
                return
            }
            putToRecentsAndPurgeOld(id)
        }
        selectedId = id

        requestDelta().selection = true
    }

    /**
     * Inserts the id right after the leading favorites, or leaves it where it is when it is
     * already a favorite. A plain recent already present is moved rather than duplicated, and
     * "#home" is reported and replaced by its resolved id. Example: putting y into [F*, x, y]
     * removes y, finds the last favorite at 0 and gives [F*, y, x].
     */
    private fun putToRecents(id: String) {
        assertThread()
        AppLog.debug(LOG_TAG, "putToRecents: id")

        var locationId = id
        if ("" == locationId) {
            val e = IllegalStateException("locationId can't be null or empty")
            if (DebugConfig.isDebug) {
                throw e
            } else {
                ErrorReporter.reportError(e)
            }
        }

        if ("#home" == locationId) {
            val e = IllegalStateException("Home location not allowed in recents")
            if (DebugConfig.isDebug) {
                throw e
            } else {
                ErrorReporter.reportError(e)
            }
            locationId = resolveId(locationId) ?: throw IllegalStateException("Required value was null.")
        }

        val isInRecents = recentLocationMap.containsKey(locationId)
        if (isInRecents) {
            val existing = checkNotNull(recentLocationMap.get(locationId))
            if (existing.isFavorite) {
                return
            }
            recentLocations.remove(locationId)
        }

        val insertIndex: Int = findLastFavoriteLocationIndex() + 1
        if (DebugConfig.isDebug && recentLocations.contains(locationId)) {
            throw IllegalStateException("Duplicate location id=$locationId")
        }
        if (!recentLocations.contains(locationId)) {
            recentLocations.add(insertIndex, locationId)
        }
        if (!isInRecents) {
            recentLocationMap.put(locationId, RecentLocation())
        }
        if (DebugConfig.isDebug && (!recentLocations.contains(locationId) || !recentLocationMap.containsKey(locationId))) {
            throw IllegalStateException("Inconsistent recent location collection state")
        }
    }

    /**
     * Favorite flag for one recent id, changed in place by the favorite setters.
     */
    private class RecentLocation(
        var isFavorite: Boolean = false
    )

    /**
     * from is the index before removal; to is the insertion index counted after that removal.
     */
    class RecentMoved(
        @JvmField var from: Int,
        @JvmField var to: Int,
        @JvmField var locationId: String
    ) : Event(Event.changeType())

    companion object {
        private const val LOG_TAG = "LocationManager"
        /**
         * Limit used by purgeOldRecents() and by readRecentLocationsJson() when reading stored
         * entries.
         */
        const val MAX_RECENT_LOCATIONS_COUNT: Int = 70

        /**
         * Turns on info logging for each step of the transient weather search.
         */
        @JvmField
        var TRACE_RECENT_WEATHER_SEARCH: Boolean = false

        @JvmStatic
        fun formatEarthCoordinateOrNull(coord: Double): String? {
            return if (coord.isNaN()) null else FloatFormatter.format(coord.toFloat(), 5)
        }
    }
}
