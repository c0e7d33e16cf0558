/*
 * Runs at most one location-info download at a time. start cancels any running download, builds a
 * server request from the fix, and keeps the task and the fix until the download finishes.
 * onTaskFinish hands a good result to the monitor's locationInfoKnown and an error to the Android
 * location monitor's errorSignal. Subclasses only decide the request's background flag.
 */
package yo.host.location

import android.location.Location
import app.core.AppLog
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import yo.lib.model.location.LocationInfoDownloadTask
import yo.lib.model.location.LocationManager
import yo.lib.model.location.ServerLocationInfoRequest

/**
 * Downloads the location info of a geo-location fix, one download at a time, and hands the result
 * to the GoogleGeoLocationMonitor; its errors reach the waiting requests as location errors.
 */
abstract class InfoDownloader(
    private val monitor: GoogleGeoLocationMonitor,
    private val locationManager: LocationManager
) {
    private var task: LocationInfoDownloadTask? = null

    /** The fix whose info is being downloaded, null when nothing is. */
    var pendingLocation: Location? = null
        private set

    val isDownloading: Boolean
        get() = task != null

    /** Whether the server is told that the request comes from the app in the background. */
    protected abstract val isBackgroundRequest: Boolean

    /**
     * Clears task and pendingLocation before anything else, so isDownloading is false while the
     * monitor handles the result. A task that is no longer the current one, because start replaced
     * it or cancel dropped it, is ignored.
     */
    private val onTaskFinish = EventListener<Event> { event ->
        val task = (event as TaskEvent).task as LocationInfoDownloadTask
        if (task !== this.task) return@EventListener
        this.task = null
        pendingLocation = null
        val error = task.error
        val info = task.info
        // A cancelled download reports nothing, neither info nor error.
        if (task.isCancelled) return@EventListener
        // Missing info without an error is only logged; nothing is dispatched.
        if (error != null || info == null) {
            AppLog.warning("InfoDownloader, location info download failed, error=$error")
            if (error != null) monitor.getAndroidLocationMonitor().errorSignal.dispatch(error)
            return@EventListener
        }
        val location = checkNotNull(task.androidLocation)
        // NaN stands for a missing altitude or accuracy, rather than zero.
        monitor.locationInfoKnown(
            location.latitude,
            location.longitude,
            if (location.hasAltitude()) location.altitude else Double.NaN,
            if (location.hasAccuracy()) location.accuracy else Float.NaN,
            info
        )
    }

    /**
     * Starts the download for [location], cancelling a running one. [onColdStart] marks a download
     * asked for after the app's background state changed rather than by a new fix.
     */
    fun start(location: Location?, onColdStart: Boolean) {
        // A null fix throws IllegalStateException before any running download is cancelled.
        checkNotNull(location) { "location is null" }
        cancel()
        val request = ServerLocationInfoRequest(null)
        request.latitude = location.latitude
        request.longitude = location.longitude
        request.isBackground = isBackgroundRequest
        request.clientItem = if (onColdStart) "geoColdStart" else "geo"
        val task = LocationInfoDownloadTask(request, locationManager)
        task.androidLocation = location
        // The listener and this.task are set before start, so a task that finishes during start is
        // still matched as the current one.
        task.onFinishSignal.add(onTaskFinish)
        this.task = task
        pendingLocation = location
        task.start()
    }

    fun cancel() {
        val task = task ?: return
        this.task = null
        pendingLocation = null
        // The listener is removed before cancel, so the cancelled task's finish never reaches
        // onTaskFinish.
        task.onFinishSignal.remove(onTaskFinish)
        task.cancel()
    }

    fun dispose() {
        cancel()
    }

    override fun toString(): String =
        javaClass.simpleName + "(pendingLocation=" + pendingLocation?.let { "${it.latitude},${it.longitude}" } + ")"
}
