/*
 * Keeps at most one load per location. load() stores a WeatherLoadTask under the id; when the task
 * finishes, the result is read back from WeatherManager's cache and stored either as a
 * WeatherEntry or as the id in errors, and then onLoaded is dispatched. isLoading, hasError and
 * get read these collections; start() and invalidate() reset them.
 */
package yo.host.ui.location.organizer.weather

import app.weather.cache.WeatherLoadTask
import app.weather.cache.WeatherManager
import app.weather.cache.temperatureFor
import app.weather.cache2.MomentWeather
import rs.lib.mp.event.Signal
import yo.app.R
import yo.host.App
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfoCollection

/**
 * The organizer rows' current weather, loaded through WeatherManager one location at a time;
 * onLoaded gets the location id when its load ends, with weather or an error.
 */
class WeatherCache {
    @JvmField
    val onLoaded = Signal<String>()
    private val entries = HashMap<String, WeatherEntry>()
    private val tasks = HashMap<String, WeatherLoadTask>()
    private val errors = HashSet<String>()
    private val iconPicker = WeatherIconPicker()

    /** A new showing of the panel tries the locations that failed before again. */
    fun start() = errors.clear()

    fun dispose() {
        // A cancelled task's finish handler skips both the result and the dispatch. Entries stay,
        // so get() still answers after dispose().
        tasks.values.forEach { it.cancel() }
        tasks.clear()
    }

    fun isLoading(locationId: String) = tasks.containsKey(locationId)

    fun hasError(locationId: String) = errors.contains(locationId)

    fun get(locationId: String): WeatherEntry? = entries[locationId]

    fun invalidate(locationId: String) {
        entries.remove(locationId)
        errors.remove(locationId)
    }

    fun load(locationId: String) {
        // A second call for a location that is already loading is ignored; load() itself reads
        // neither errors nor entries.
        if (tasks.containsKey(locationId)) return
        val request = App.geti().model.locationManager.createWeatherRequest(locationId, "current")
        val task = WeatherLoadTask(request)
        tasks[locationId] = task
        task.onFinishSignal.add {
            // The task is removed first, so isLoading() is already false when onLoaded listeners
            // run.
            tasks.remove(locationId)
            if (!task.isCancelled()) {
                val record = WeatherManager.instance.cache.findRecord(request, false) as? MomentWeather
                if (task.getError() != null || record == null) {
                    errors.add(locationId)
                } else {
                    val data = record.momentData
                    // A location missing from the collection counts as day.
                    val night = LocationInfoCollection.geti().getOrNull(locationId)?.isNightAtGmt(System.currentTimeMillis()) ?: false
                    // The picker's index is added to the first icon's resource id, so the icons'
                    // ids must follow one another in order.
                    entries[locationId] = WeatherEntry(temperatureFor(data, data.temperature, false, true),
                        R.drawable.weather_icons_color_large_00 + iconPicker.pickForDayTime(data, night), System.currentTimeMillis())
                }
                onLoaded.dispatch(locationId)
            }
        }
        task.start()
    }
}
