/*
 * Listeners that keep a Location in step with its sources. A change of its main info is copied
 * into the location's own info, and a LocationManager change can swap the main info for a newly
 * resolved one. createSunMoonStateComputer returns a fresh SunPositionCalc on each call.
 */
package yo.lib.model.location

import rs.lib.mp.Callback
import rs.lib.mp.GeoSupport
import rs.lib.mp.astro.SunPositionCalc
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/** A change of the location's main info is a change of the location: its own copy takes it. */
internal class MainInfoChangeListener(private val location: Location) : EventListener<Event> {
    override fun onEvent(e: Event?) {
        location.mainInfo?.let { location.info?.setContent(it) }
        location.infoChange()
    }
}

/**
 * While "#home" is selected, a new home from the manager becomes the location's main info (select
 * does nothing for the id it already has), then its weather is read from the cache and loaded.
 */
internal class LocationManagerChangeListener(private val location: Location) : EventListener<Event> {
    override fun onEvent(e: Event?) {
        val manager = location.locationManager
        // With no mainId, or an id the manager cannot resolve, the location is left unchanged.
        val resolvedId = manager.resolveId(location.mainId ?: return)
        // An unchanged resolution or a disposed location stops here, so repeated manager events do
        // nothing.
        if (resolvedId == null || resolvedId == location.mainResolvedId || location.isDisposed) return
        val mainInfo = LocationInfoCollection.geti().getOrNull(resolvedId) ?: return
        // The listener moves from the old main info to the new one, so only the current main
        // info's changes reach the location.
        location.mainInfo?.onChange?.removeListener(location.onMainInfoChange)
        location.mainInfo = mainInfo
        mainInfo.onChange.addListener(location.onMainInfoChange)
        location.resolvedId = resolvedId
        location.info?.setContent(mainInfo)
        location.isMainGeoLocation = manager.isGeoLocationEnabled && GeoSupport.instance.isAvailable()
        location.isGeoLocation = location.isMainGeoLocation
        // Without a fixed home id the location counts as a stub.
        location.isStubLocation = manager.fixedHomeId == null
        location.geoLocationSeasonId = manager.geoLocationInfo.seasonId
        location.delta.home = true
        location.delta.info = true
        location.apply()
        location.weather.locationSelected()
        location.weather.current.loadWeather(false)
        location.weather.forecast.loadWeather(false)
    }
}

/** The callback of a select that nobody waits for. */
internal class SelectCallback : Callback {
    override fun run() {
    }
}

internal fun createSunMoonStateComputer(): SunPositionCalc = SunPositionCalc()
