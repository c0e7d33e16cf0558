/*
 * Follows the device position through an AndroidLocationMonitor. When the position is more than
 * 1000 from the stored geo location, it starts a location info download; the threshold is in
 * MathUtil.calcDistance units, which the log calls meters. Location events go from the monitor's
 * locationSignal into locationReceived, which either answers registered GeoLocationRequestTask
 * objects with the cached info or calls igniteLocationInfoLoad. The chosen downloader ends in
 * locationInfoKnown, which updates visited ids and LocationManager.geoLocationInfo, dispatches
 * onLastGeoLocationChange and processes the tasks. setAndroidLocationMonitor has to be called
 * before the other methods, because getAndroidLocationMonitor throws while no monitor is set.
 */
package yo.host.location

import android.content.Context
import android.location.Location
import app.core.AppLog
import lib.android.platform.location.AndroidLocationMonitor
import lib.android.platform.location.AndroidLocationRequestTask
import app.core.platform.device.IntentLauncher
import rs.lib.mp.event.Signal
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.math.MathUtil
import yo.host.Host
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.geo.IGeoLocationMonitor

/**
 * Manages multiple simultaneous geo location requests
 */
class GoogleGeoLocationMonitor(private var locationManager: LocationManager, private var context: Context) : IGeoLocationMonitor {
    /**
     * Set to true only in locationInfoKnown and never reset; until then addLocationRequestTask
     * starts monitoring instead of answering the task at once.
     */
    private var ready: Boolean = false
    private var myAndroidLocationMonitor: AndroidLocationMonitor? = null
    private var myAndroidLocationRequestTask: AndroidLocationRequestTask? = null
    /**
     * Number of requestMonitoring calls not yet balanced by releaseMonitoring; together with the
     * task list it decides in updateMonitoring whether the Android monitor runs.
     */
    private var myMonitoringRequestCount = 0
    private val myOnLastLocationChangeSignal = Signal<Event>()
    override val onLastGeoLocationChange: Signal<Event>
        get() = myOnLastLocationChangeSignal

    /**
     * Info ids of locations the user visited recently.
     * The last item is the most recently visited location.
     */
    private val myVisitedLocationIds: ArrayList<String> = ArrayList()
    override val visitedLocationIds: ArrayList<String>
        get() = myVisitedLocationIds
    /**
     * The user is working with these tasks.
     */
    private var myLocationRequestTasks = ArrayList<GeoLocationRequestTask>()
    /**
     * Seeded in init from LocationInfoCollection when geoLocationInfo already has a location id,
     * then replaced by every locationInfoKnown call.
     */
    var lastLocationInfo: LocationInfo? = null
        private set
    /**
     * When user location changes then location info download is started using this downloader.
     * Cancels previous pending download, if exists.
     */
    private val infoDownloader: LocationInfoDownloader
    /**
     * Used in background when remote location is off
     */
    private var backgroundInfoDownloader: BackgroundInfoDownloader? = null
    /**
     * Current downloader that is pending or was the last one that did download the most recent location info.
     */
    private var myLocationInfoDownloader: InfoDownloader

    /**
     * First part of the callback chain...
     */
    private val locationListener = EventListener<Location> { event ->
        locationReceived(checkNotNull(event))
    }

    /**
     * The signal payload is asserted non-null, and the error reaches every registered task with
     * null location and info.
     */
    private val errorListener = EventListener<RsError> { event ->
        val error = event!!
        notifyError(error)
    }

    /**
     * Responds to background state changes and starts a location info download
     * when the current location is far from the last known geo location.
     */
    private val backgroundStateListener = EventListener<Event> { event ->
        AppLog.info("GoogleGeoLocationMonitor.onBackgroundStateChange()")
        // This listener is registered only while updateMonitoring keeps monitoring on, so
        // background changes are ignored otherwise; a download started here passes
        // onColdStart=true.
        val loc = getAndroidLocationMonitor().location
        if (loc != null) {
            val info = locationManager.geoLocationInfo
            val lastLat = info.latitude
            val lastLon = info.longitude
            val needDownload = needDownloadLocationInfo(lastLat, lastLon, getAndroidLocationMonitor().location)
            if (needDownload) {
                igniteLocationInfoLoad(true)
            }
        }
    }

    /**
     * The stored location id is seeded into visitedLocationIds so the list reflects the last
     * session; chooseInfoDownloader runs last because it reads both downloader fields.
     */
    init {
        val locationId = locationManager.geoLocationInfo.locationId
        if (locationId != null) {
            lastLocationInfo = LocationInfoCollection.geti().getOrNull(locationId)
            visitedLocationIds.add(locationId)
        }
        infoDownloader = LocationInfoDownloader(this, locationManager)

        if (IntentLauncher.useBackgroundDownloader) {
            backgroundInfoDownloader = BackgroundInfoDownloader(this, locationManager)
        }
        myLocationInfoDownloader = chooseInfoDownloader()
    }

    /**
     * The background listener is removed only if it is registered, then the Android monitor and
     * both downloaders are disposed; this throws when no Android monitor was ever set.
     */
    override fun dispose() {
        val app = Host.geti()
        val backgroundMonitor = app.backgroundMonitor
        if (backgroundMonitor.stateChange.has(backgroundStateListener)) {
            backgroundMonitor.stateChange.remove(backgroundStateListener)
        }
        getAndroidLocationMonitor().dispose()
        infoDownloader!!.dispose()
        backgroundInfoDownloader?.dispose()
    }

    /**
     * Throws NullPointerException until setAndroidLocationMonitor has been called.
     */
    fun getAndroidLocationMonitor(): AndroidLocationMonitor {
        return myAndroidLocationMonitor ?: throw NullPointerException("myAndroidLocationMonitor is not assigned yet")
    }

    /**
     * Assigning the same instance again returns early, so listeners are never added twice; a
     * replaced monitor loses both listeners and is disposed before the new one is wired. This does
     * not start monitoring on the new monitor.
     */
    fun setAndroidLocationMonitor(monitor: AndroidLocationMonitor) {
        if (myAndroidLocationMonitor == monitor) return
        if (myAndroidLocationMonitor != null) {
            myAndroidLocationMonitor!!.locationSignal.remove(locationListener)
            myAndroidLocationMonitor!!.errorSignal.remove(errorListener)
            myAndroidLocationMonitor!!.dispose()
        }
        myAndroidLocationMonitor = monitor
        myAndroidLocationMonitor!!.locationSignal.add(locationListener)
        myAndroidLocationMonitor!!.errorSignal.add(errorListener)
    }

    override fun requestHighAccuracy() {
        getAndroidLocationMonitor().requestHighAccuracy()
    }

    override fun releaseHighAccuracy() {
        getAndroidLocationMonitor().releaseHighAccuracy()
    }

    /**
     * The counter rises but updateMonitoring is not called here; instead a one-off location
     * request starts when the monitor is idle and none is pending. Its finish listener later calls
     * updateMonitoring, which then starts continuous monitoring because the counter is above zero.
     */
    override fun requestMonitoring() {
        myMonitoringRequestCount++
        if (getAndroidLocationMonitor().isRunning) return
        if (myAndroidLocationRequestTask != null) return
        startLocationRequest()
    }

    /**
     * Each release must pair with an earlier request, and an unbalanced call throws; reaching zero
     * with no tasks stops monitoring.
     */
    override fun releaseMonitoring() {
        if (myMonitoringRequestCount == 0) throw IllegalStateException("myMonitoringRequestCount is 0")
        myMonitoringRequestCount--
        updateMonitoring()
    }

    /**
     * When ready, the task is answered immediately with the cached info unless a download is
     * running, in which case it waits for locationInfoKnown; before ready, it makes sure
     * monitoring runs.
     */
    fun addLocationRequestTask(task: GeoLocationRequestTask) {
        myLocationRequestTasks.add(task)
        if (ready) {
            if (lastLocationInfo != null && !myLocationInfoDownloader!!.isDownloading) {
                task.process(getAndroidLocationMonitor().location, lastLocationInfo, null)
            }
        } else {
            updateMonitoring()
        }
    }

    /**
     * Removing the last task while the counter is zero stops monitoring and unregisters the
     * background listener.
     */
    fun removeLocationRequestTask(task: GeoLocationRequestTask?) {
        myLocationRequestTasks.remove(task)
        updateMonitoring()
    }

    private fun updateMonitoring() {
        // Example: counter 0 with one task gives true; counter 0 with no tasks gives false;
        // counter 2 with no tasks gives true.
        val needMonitoring = !(myMonitoringRequestCount == 0 && myLocationRequestTasks.size == 0)
        if (debug) {
            AppLog.info("GoogleGeoLocationMonitor.updateMonitoring(), needMonitoring=" + needMonitoring)
        }
        // Returns when the monitor already matches, so the background listener is added or removed
        // only on a real transition.
        if (getAndroidLocationMonitor().isRunning == needMonitoring) return
        val app = Host.geti()
        val backgroundMonitor = app.backgroundMonitor
        if (!needMonitoring) {
            getAndroidLocationMonitor().stopMonitoring()
            backgroundMonitor.stateChange.remove(backgroundStateListener)
        } else {
            getAndroidLocationMonitor().startMonitoring()
            backgroundMonitor.stateChange.add(backgroundStateListener)
        }
    }

    /**
     * Iterates over a copy so a task may remove itself from the list inside process.
     */
    protected fun notifyError(error: RsError) {
        for (task in ArrayList(myLocationRequestTasks)) {
            task.process(null, null, error)
        }
    }

    private fun locationReceived(location: Location) {
        if (debug) {
            AppLog.info("GeoLocationMonitor.locationReceived(), lat=" + location!!.latitude + ", lon=" + location!!.longitude + ", accuracy=" + location!!.accuracy)
        }
        val info = locationManager.geoLocationInfo
        val lastLat = info.latitude
        val lastLon = info.longitude
        // Compares the new position with the stored geoLocationInfo coordinates, not with the
        // device's previous fix.
        var needDownload = needDownloadLocationInfo(lastLat, lastLon, location)
        if (debug) {
            AppLog.info("lastGeoInfo.needDownload=" + needDownload + ", lastGeoInfo.getLatitude()=" + lastLat + ", lastGeoInfo.getLongitude()=" + lastLon)
        }
        val isPending = myLocationInfoDownloader!!.isDownloading
        // Near the stored point, any pending download is for a farther place and is cancelled, and
        // tasks get the current info. Far from it with a download pending, the new fix is compared
        // with the pending location. Within 1000 of it, the method returns and lets that download
        // finish; otherwise the download is cancelled and a new one starts.
        if (!needDownload) {
            // if is pending is cancelled
            if (isPending) {
                myLocationInfoDownloader!!.cancel()
            }
        } else {
            if (isPending) {
                val pendingLocation = myLocationInfoDownloader!!.pendingLocation ?: throw IllegalStateException("pendingLocation is null, but isPending, downloader=" + myLocationInfoDownloader!!)
                needDownload = needDownloadLocationInfo(pendingLocation.latitude, pendingLocation.longitude, location)
                if (debug) {
                    AppLog.info("pending.needDownload=" + needDownload + ", pendingLocation.getLatitude()=" + pendingLocation.latitude + ", pendingLocation.getLongitude()=" + pendingLocation.longitude)
                }
                // if pending location is near to new location then nothing to do, else cancel pending
                if (!needDownload) return
                myLocationInfoDownloader!!.cancel()
            }
        }
        if (needDownload) {
            igniteLocationInfoLoad(false)
        } else {
            // A copy is processed so tasks can unregister during process; when a download was
            // started instead, tasks are answered later in locationInfoKnown.
            val tasks = ArrayList<GeoLocationRequestTask>()
            tasks.addAll(myLocationRequestTasks)
            for (i in 0 until tasks.size) {
                tasks[i].process(location, lastLocationInfo, null)
            }
        }
    }

    /**
     * Checks whether the location is far enough from the given coordinates to download location info.
     * @return true if location info for [Location] has to be downloaded.
     */
    private fun needDownloadLocationInfo(lastLat: Double, lastLon: Double, location: Location?): Boolean {
        var lat = location!!.latitude
        var lon = location.longitude
        // Override coordinates replace the device ones only in this distance check; the Location
        // handed to tasks keeps its real values.
        if (overrideLocation){
            lat = overrideLatitude
            lon = overrideLongitude
        }
        // NaN stored coordinates mean no earlier geo location, so a download is always needed.
        if (lastLat.isNaN() || lastLon.isNaN()) return true
        val distance = MathUtil.calcDistance(lastLat, lastLon, lat, lon)
        // Example: a stored point 1500 away gives true, 800 gives false, and exactly 1000 gives
        // false because the comparison is strict.
        val result = distance > 1000f
        if (debug && !AndroidLocationMonitor.silent) {
            AppLog.info("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + result + "\ndistance between location and last lastGeoLocation is " + distance + " meters")
        }
        return result
    }

    /**
     * createLocationRequestTask may return null; then the field stays null and nothing starts, so
     * a later requestMonitoring tries again.
     */
    private fun startLocationRequest() {
        if (myAndroidLocationRequestTask != null) throw IllegalStateException("myAndroidLocationRequestTask is already running")
        val androidLocationRequestTask = getAndroidLocationMonitor().createLocationRequestTask()
        myAndroidLocationRequestTask = androidLocationRequestTask
        if (androidLocationRequestTask != null) {
            // On finish the field is cleared before updateMonitoring, letting requestMonitoring
            // start a new request later.
            androidLocationRequestTask.onFinishSignal.add(EventListener<Event> {
                myAndroidLocationRequestTask = null
                updateMonitoring()
            })
            androidLocationRequestTask.start()
        }
    }

    /**
     * onColdStart is true from the background listener and false from locationReceived, and is
     * only passed on to the downloader's start.
     */
    private fun igniteLocationInfoLoad(onColdStart: Boolean) {
        val app = Host.geti()
        val backgroundMonitor = app.backgroundMonitor
        val isBackground = backgroundMonitor.isBackground
        if (debug) {
            AppLog.info("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=" + isBackground)
        }
        if (getAndroidLocationMonitor().location == null) {
            throw IllegalStateException("igniteLocationInfoLoad(), myLocation is null, skipped")
        }

        val remoteConfig = app.remoteConfig
        // The remote config flag is copied onto the foreground downloader before each download
        // decision.
        infoDownloader!!.useRemoteConfig = remoteConfig.isRemoteLocation
        val location = getAndroidLocationMonitor().location
        val downloader = chooseInfoDownloader()
        AppLog.info("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + isBackground
                + ", infoDownloader=" + (if ((downloader === infoDownloader)) "foreground" else "background")
                + ", myLocationInfoDownloader=" + (if ((myLocationInfoDownloader !== infoDownloader)) "background" else "foreground"))
        // Skips only when the same downloader is already fetching coordinates equal, exactly, to
        // the current ones.
        if (myLocationInfoDownloader === downloader && downloader.isDownloading) {
            if (isSameLocation(downloader.pendingLocation, location)) {
                AppLog.info("New location-info download skipped, because info download is in progress for the same coordinates," + "myLocation lat=" + (if (location != null) location.latitude else null) + ", lon=" + (if (location != null) location.longitude else null))
                return
            }
        }
        // Both the current and the chosen downloader are cancelled. They differ when the app
        // switched between background and foreground, so at most one download stays active.
        if (myLocationInfoDownloader!!.isDownloading) {
            if (debug) {
                AppLog.info("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()")
            }
            myLocationInfoDownloader!!.cancel()
        }
        if (downloader!!.isDownloading) {
            if (debug) {
                AppLog.info("GoogleGeoLocationMonitor, before infoDownloader.cancel()")
            }
            downloader!!.cancel()
        }
        // Stored so the isDownloading and pendingLocation checks in locationReceived refer to the
        // downloader actually running.
        myLocationInfoDownloader = downloader
        downloader!!.start(location, onColdStart)
    }

    /**
     * Called when location info for the given coordinates is known.
     */
    fun locationInfoKnown(lat: Double, lon: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        val locationId = info.id
        AppLog.info("GeoLocationMonitor.locationInfoKnown(), "
                +"add visited location="+ locationId)
        // Moves an already visited id to the end: [A, B, C] with B becomes [A, C, B]. Since each
        // call adds one id, dropping index 0 once keeps the list at 50 or fewer.
        val existingPos = visitedLocationIds.indexOf(locationId)
        if (existingPos != -1) {
            visitedLocationIds.removeAt(existingPos)
        }
        visitedLocationIds.add(locationId)
        val size = visitedLocationIds.size
        if (size > VISITED_LOCATIONS_MAX_COUNT) {
            visitedLocationIds.removeAt(0)
        }
        lastLocationInfo = info
        ready = true

        if (debug) {
            AppLog.info("id=" + locationId + ", name=" + lastLocationInfo!!.formatTitleWithSubtitle())
        }
        // validate location info, when the validation fails we break the normal work flow
        if (LocationInfoCollection.geti().getOrNull(locationId) == null) {
            throw RuntimeException("LocationInfo is null for locationId=" + locationId)
        }
        // set coordinates and location id in one shot
        val geoLocationInfo = locationManager.geoLocationInfo
        geoLocationInfo.setCoordinates(lat, lon)
        geoLocationInfo.setAltitude(altitude)
        geoLocationInfo.setAccuracy(accuracy)
        geoLocationInfo.setLocationId(locationId)
        geoLocationInfo.apply()
        // Dispatched after apply so subscribers read the updated coordinates and location id.
        onLastGeoLocationChange!!.dispatch(null)
        // Each task gets the device's current Location with the new info; the copy allows tasks to
        // unregister during process.
        for (task in ArrayList(myLocationRequestTasks)) {
            task.process(getAndroidLocationMonitor().location, info, null)
        }
    }

    /**
     * These fields are static and shared by every instance; debug gates the detailed logging, and
     * the override fields feed needDownloadLocationInfo.
     */
    companion object {

        @JvmField
        var debug = false
        /**
         * Will replace coords from system location monitor on this value
         */
        @JvmField
        var overrideLocation = false
        @JvmField
        var overrideLatitude = 0.0
        @JvmField
        var overrideLongitude = 0.0
        /**
         * Upper bound for visitedLocationIds, enforced in locationInfoKnown.
         */
        private const val VISITED_LOCATIONS_MAX_COUNT = 50

        /**
         * Compares latitude and longitude exactly; two nulls count as the same, while one null and
         * one location do not.
         */
        private fun isSameLocation(a: Location?, b: Location?): Boolean {
            return (if (a != null && b != null) a.latitude == b.latitude && a.longitude == b.longitude else a == null && b == null)
        }
    }

    /**
     * Chooses right location info downloader depending on app state and remote config state.
     */
    private fun chooseInfoDownloader(): InfoDownloader {
        // In the foreground infoDownloader is always used. In the background infoDownloader is
        // still used when remote location is on; otherwise backgroundInfoDownloader is used, which
        // exists only if IntentLauncher.useBackgroundDownloader was true at construction.
        val app = Host.geti()
        val remoteConfig = app.remoteConfig
        val background = app.backgroundMonitor.isBackground
        var result: InfoDownloader = infoDownloader
        if (background) {
            result = if (remoteConfig.isRemoteLocation) result else backgroundInfoDownloader!!
        }
        return result
    }
}
