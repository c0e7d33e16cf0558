/*
 * Reads the monitor's last known fix once as a Task, hands any fix to onLocation and finishes
 * either way; an answer that arrives after the task has finished is dropped.
 */
package lib.android.platform.location

import rs.lib.mp.task.Task

/** A one-shot request for the device's last known fix; a fix found goes out through the monitor's locationSignal. */
class AndroidLocationRequestTask(private val monitor: AndroidLocationMonitor) : Task() {
    init {
        name = "AndroidLocationRequestTask"
    }

    override fun doStart() {
        monitor.readLastLocation { location ->
            if (isFinished) return@readLastLocation
            if (location != null) monitor.onLocation(location)
            done()
        }
    }
}
