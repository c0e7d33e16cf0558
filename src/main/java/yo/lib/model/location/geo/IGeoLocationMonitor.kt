/*
 * Declares the monitor contract: a change signal for the last geo location, the visited ids,
 * request and release calls for monitoring and for high accuracy, and dispose.
 */
package yo.lib.model.location.geo

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** Watches the device's geo location for the LocationManager; visitedLocationIds lists the most recent last. */
interface IGeoLocationMonitor {
    val onLastGeoLocationChange: Signal<Event>

    val visitedLocationIds: List<String>

    fun requestMonitoring()

    fun releaseMonitoring()

    fun requestHighAccuracy()

    fun releaseHighAccuracy()

    fun dispose()
}
