/*
 * A task that waits for one geo-location answer from the monitor. Starting it arms the optional
 * timeout and registers it with the monitor, which calls process with each answer. The task
 * finishes on an error or on a fix whose info is known. On any finish it drops the timeout and
 * leaves the monitor's list.
 */
package yo.host.location

import android.location.Location
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.model.location.LocationInfo

/**
 * A request for the device's geo location and its location info, answered by the
 * GoogleGeoLocationMonitor; it is cancelled when [timeoutMs] passes first.
 */
class GeoLocationRequestTask(private val monitor: GoogleGeoLocationMonitor) : Task() {
    /** How long to wait for the answer, 0 for no limit. */
    @JvmField
    var timeoutMs = 0L
    /** The request is the app's own search for its first home. */
    @JvmField
    var autoDetect = false
    @JvmField
    var location: Location? = null
    @JvmField
    var info: LocationInfo? = null

    /**
     * Cancels only if no answer finished the task first: with timeoutMs 5000 and no info by then,
     * the task is cancelled.
     */
    private val timeout = Runnable {
        if (!isFinished) cancel()
    }

    init {
        name = "GeoLocationRequestTask"
    }

    override fun doStart() {
        // With timeoutMs 0 no timeout is posted, so the task waits until the monitor answers.
        if (timeoutMs > 0) threadController.postDelayed(timeout, timeoutMs)
        monitor.addLocationRequestTask(this)
    }

    /**
     * The monitor's answer: an error, or a fix with its info. A fix whose info is not known yet
     * leaves the task waiting.
     */
    fun process(location: Location?, info: LocationInfo?, error: RsError?) {
        // An answer that arrives after the timeout or after an earlier answer is ignored.
        if (isFinished) return
        if (error != null) {
            errorFinish(error)
            return
        }
        if (info == null) return
        this.location = location
        this.info = info
        done()
    }

    override fun doFinish(e: TaskEvent) {
        threadController.remove(timeout)
        // The monitor may be walking its task list when it answers, so the task leaves the list later.
        threadController.post { monitor.removeLocationRequestTask(this) }
    }
}
