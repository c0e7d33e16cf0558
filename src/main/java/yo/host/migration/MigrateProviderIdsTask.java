/*
 * Moves the "current" and "forecast" provider ids out of the geo location info into the
 * WeatherManager, clears them there, and saves the location state only when at least one id was
 * moved. It finishes synchronously within doStart.
 */
package yo.host.migration;

import app.weather.cache.WeatherManager;

import rs.lib.mp.task.Task2;

import yo.host.App;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;

public class MigrateProviderIdsTask extends Task2 {
    @Override
    protected void doStart() {
        WeatherManager weatherManager = WeatherManager.geti();
        LocationManager locationManager = App.geti().getConfig().getLocationManager();
        GeoLocationInfo info = locationManager.getGeoLocationInfo();
        String id = info.getProviderId("current");
        // moved is computed before either id is cleared; if only "forecast" is set, it is still
        // true.
        boolean moved = id != null || info.getProviderId("forecast") != null;
        if (id != null) {
            weatherManager.setProviderId("current", id);
            info.setProviderId("current", null);
        }
        // id is reused for the forecast lookup.
        id = info.getProviderId("forecast");
        if (id != null) {
            weatherManager.setProviderId("forecast", id);
            info.setProviderId("forecast", null);
        }
        // Nothing is saved or invalidated when neither id was set, so running the task again has
        // no effect.
        if (moved) {
            info.apply();
            locationManager.invalidate();
            locationManager.apply();
        }
        this.finish();
    }
}
