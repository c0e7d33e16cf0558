/*
 * Keeps the last posted object and dispatches onChange only after storing it, so listeners read
 * the new json; it is null before any post.
 */
package app.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal

/** Carries weather data posted from outside the manager, such as the saved user weather. */
class WeatherEventBus {
    val onChange = Signal<WeatherEventBus>()
    var json: JsonObject? = null
        private set

    fun post(json: JsonObject) {
        this.json = json
        onChange.dispatch(this)
    }
}
