/*
 * Flags that LocationWeather sets on its pending delta; its onChange listeners read them to tell
 * which part changed.
 */
package yo.lib.model.location.weather

/** What changed in a location's weather: everything, the current weather or the forecast. */
class LocationWeatherDelta {
    @JvmField
    var all = false

    @JvmField
    var current = false

    @JvmField
    var forecast = false
}
