/*
 * Builds its layout in code and refreshes each time it starts. onStart shows the location name and
 * a cached temperature at once, then for a complete home location creates a Location that loads
 * fresh weather and overwrites the text. onStop disposes that Location, so each start owns at most
 * one.
 */
package yo.tv

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.weather.cache.WeatherManager
import app.weather.cache.temperature
import app.weather.cache2.MomentWeather
import rs.lib.mp.locale.RsLocale
import yo.host.App
import yo.host.ui.landscape.viewmodel.LandscapeViewModel
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfoCollection
import yo.tv.landscapes.LandscapeBrowseActivity
import yo.tv.settings.TvSettingsActivity

/** The TV screen: the home location with its current weather, and the ways to the landscapes and the settings. */
class TvFragment : Fragment() {
    private lateinit var locationText: TextView
    private lateinit var weatherText: TextView
    /**
     * Non-null only between onStart and onStop, and only when the home location info is complete.
     */
    private var location: Location? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        locationText = TextView(context).apply { textSize = 32f }
        weatherText = TextView(context).apply { textSize = 24f }
        val landscapes = Button(context).apply {
            text = RsLocale.localize("Landscapes")
            setOnClickListener { openLandscapeOrganizer(null) }
        }
        val settings = Button(context).apply {
            text = RsLocale.localize("Settings")
            setOnClickListener { openSettings() }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(locationText)
            addView(weatherText)
            addView(landscapes)
            addView(settings)
        }
    }

    override fun onStart() {
        super.onStart()
        val manager = App.geti().model.locationManager
        // Empty text when the resolved city has no info.
        locationText.text = LocationInfoCollection.geti().getOrNull(manager.resolveCityId(LOCATION_ID))?.name ?: ""
        val record = WeatherManager.getInstance().cache.findRecord(manager.createWeatherRequest(LOCATION_ID, "current"), false)
        // Only a MomentWeather record gives a temperature; any other record, or none, shows No
        // weather.
        weatherText.text = if (record is MomentWeather) temperature(record.momentData, true) else RsLocale.localize("No weather")
        // the home's weather loads through the location's own weather path, as the widgets' does
        if (LocationInfoCollection.geti().getOrNull(manager.resolveId(LOCATION_ID))?.isComplete() != true) return
        // Reached only for complete info; otherwise the cached text stays. The field keeps the
        // Location so onStop can dispose it.
        val location = Location(manager, "tv").also { this.location = it }
        // Writes only when the weather is available, so an unavailable update leaves the previous
        // text.
        location.weather.onChange.add {
            val weather = location.weather.current.weather
            if (weather.available) weatherText.text = temperature(weather, true)
        }
        // Loading starts in the select callback, once the location is set to the home id.
        location.select(LOCATION_ID) { location.weather.current.loadWeather(false) }
    }

    override fun onStop() {
        // The null-safe call covers starts that returned before creating a Location.
        location?.dispose()
        location = null
        super.onStop()
    }

    /** Opens the landscape browser of the location, showing the given landscape (null: the location's own). */
    fun openLandscapeOrganizer(landscapeId: String?) {
        val intent = Intent(requireContext(), LandscapeBrowseActivity::class.java)
        intent.putExtra(LandscapeViewModel.EXTRA_LOCATION_ID, LOCATION_ID)
        if (landscapeId != null) intent.putExtra(LandscapeViewModel.EXTRA_SELECTED_LANDSCAPE_ID, landscapeId)
        startActivity(intent)
    }

    fun openSettings() {
        startActivity(Intent(requireContext(), TvSettingsActivity::class.java))
    }

    companion object {
        /**
         * The id given to the location manager for every lookup, load and launch here.
         */
        const val LOCATION_ID = "#home"
    }
}
