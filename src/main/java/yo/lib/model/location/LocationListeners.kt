package yo.lib.model.location

import rs.lib.mp.Callback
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

/** While "#home" is selected, a new home from the manager selects it again. */
internal class LocationManagerChangeListener(private val location: Location) : EventListener<Event> {
    override fun onEvent(e: Event?) {
        val mainId = location.mainId ?: return
        if (location.locationManager.resolveId(mainId) != location.mainResolvedId) location.select(mainId)
    }
}

/** The callback of a select that nobody waits for. */
internal class SelectCallback : Callback {
    override fun run() {
    }
}

internal fun createSunMoonStateComputer(): SunPositionCalc = SunPositionCalc()
