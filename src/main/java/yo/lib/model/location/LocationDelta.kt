/*
 * Mutable change flags filled before a Location change event. @JvmField makes them plain fields
 * for Java callers, with no getters or setters.
 */
package yo.lib.model.location

import yo.lib.model.location.weather.LocationWeatherDelta

/** What changed in a Location since its last change event; weather is null when the weather did not change. */
class LocationDelta {
    @JvmField
    var all = false

    @JvmField
    var info = false

    @JvmField
    var home = false

    @JvmField
    var switched = false

    @JvmField
    var weather: LocationWeatherDelta? = null
}
