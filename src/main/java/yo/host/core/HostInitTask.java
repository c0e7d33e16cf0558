/*
 * Runs the host's initHost() first. It then gives the config's location manager a geo-location
 * monitor wrapping an Android location monitor, subscribes a weather response monitor and finishes
 * synchronously.
 */
package yo.host.core;

import lib.android.platform.location.AndroidLocationMonitor;
import rs.lib.mp.task.Task2;
import yo.host.App;
import yo.host.WeatherResponseMonitor;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.lib.model.location.LocationManager;

/**
 * Initializes the host once its options are loaded: the model, then the geo-location monitor of
 * its location manager and the monitor of the weather server's answers.
 */
public class HostInitTask extends Task2 {
    private final HostLoadTask host;

    public HostInitTask(HostLoadTask host) {
        this.host = host;
    }

    @Override
    protected void doStart() {
        host.initHost();
        LocationManager locationManager = App.geti().getConfig().getLocationManager();
        GoogleGeoLocationMonitor geoLocationMonitor = new GoogleGeoLocationMonitor(locationManager, App.geti().getContext());
        // The Android monitor is attached before the geo monitor is handed to the manager, so the
        // manager never holds the geo monitor without it.
        geoLocationMonitor.setAndroidLocationMonitor(new AndroidLocationMonitor(App.geti().getContext()));
        locationManager.setGeoLocationMonitor(geoLocationMonitor);
        new WeatherResponseMonitor().subscribe();
        done();
    }
}
