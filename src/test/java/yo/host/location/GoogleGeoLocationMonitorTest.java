package yo.host.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import lib.android.platform.location.AndroidLocationMonitor;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.host.App;
import yo.test.Hosts;
import yo.test.Servers;

/** The host's geo-location monitor without Play services: Android's own fixes, and new location info only past 1 km. */
@RunWith(RobolectricTestRunner.class)
public class GoogleGeoLocationMonitorTest {
    private static final double OXFORD_LAT = 51.75222, OXFORD_LON = -1.25596;
    /** Degrees of latitude in one kilometre. */
    private static final double KM = 1 / 111.2;

    @Test
    public void fallsBackToAndroidFixesAndDownloadsInfoAgainOnlyPastOneKilometre() throws Exception {
        Hosts.start();
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = App.geti().getModel().getLocationManager();
        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) manager.getGeoLocationMonitor();
        AndroidLocationMonitor androidMonitor = monitor.getAndroidLocationMonitor();
        assertFalse(androidMonitor.isGooglePlayServicesAvailable());

        // No permission yet: the request ends with an error instead of a fix.
        GeoLocationRequestTask denied = new GeoLocationRequestTask(monitor);
        denied.start();
        Servers.waitFor(denied::isFinished);
        assertEquals("noPermission", denied.getError().getId());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.setGeoLocationEnabled(true);
        Servers.waitFor(androidMonitor::isRunning);
        ShadowLocationManager platform = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        GeoLocationInfo geo = manager.getGeoLocationInfo();

        platform.simulateLocation(fix(OXFORD_LAT, OXFORD_LON));
        Servers.waitFor(() -> geo.getLocationId() != null);
        assertEquals("Oxford", monitor.getLastLocationInfo().getName());
        assertEquals(OXFORD_LAT, geo.getLatitude(), 1e-9);

        // 0.5 km: the stored info stays.
        platform.simulateLocation(fix(OXFORD_LAT + 0.5 * KM, OXFORD_LON));
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(OXFORD_LAT, geo.getLatitude(), 1e-9);

        // 2 km: the info is downloaded again for the new point.
        platform.simulateLocation(fix(OXFORD_LAT + 2 * KM, OXFORD_LON));
        Servers.waitFor(() -> geo.getLatitude() != OXFORD_LAT);
        assertEquals(OXFORD_LAT + 2 * KM, geo.getLatitude(), 1e-9);

        // Once the info is known, a new request is answered at once, with no new fix.
        GeoLocationRequestTask known = new GeoLocationRequestTask(monitor);
        known.start();
        Servers.waitFor(known::isFinished);
        assertEquals(monitor.getLastLocationInfo(), known.info);

        manager.setGeoLocationEnabled(false);
        Servers.settle();
        manager.getLiveTimer().stop();
    }

    private int fixCount;

    /** A network fix, each one an hour after the one before, so the platform delivers it. */
    private Location fix(double lat, double lon) {
        fixCount++;
        Location location = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(fixCount * 3_600_000_000_000L);
        return location;
    }
}
