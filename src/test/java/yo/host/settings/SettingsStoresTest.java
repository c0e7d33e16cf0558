/*
 * Checks three things about the host's settings: its two option stores hold separate values,
 * options left in a legacy options.json file are migrated when the host starts, and per-provider
 * ids move from the geo-location info to the weather manager. In the migration test, legacyOptions
 * must write the file before Hosts.start is called. The other tests start the host on their own.
 * tearDown lets Servers settle after every test.
 */
package yo.host.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.weather.cache.WeatherManager;
import rs.lib.mp.units.MeasureFormatter;
import yo.host.App;
import yo.host.migration.MigrateProviderIdsTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoresTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    /** Options as an older version left them, before the host starts. */
    private static void legacyOptions(String json) throws Exception {
        // The file goes into the app's files directory. SettingsScreensTest reads the same
        // options.json there.
        File file = new File(App.get().getContext().getFilesDir(), "options.json");
        // Files.write replaces any earlier content, so each call starts from exactly the given
        // JSON.
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theJsonStoreAndThePreferencesStayApart() throws Exception {
        Hosts.start();
        GeneralOptions.putStringOption("theme", "dark");
        assertEquals("dark", GeneralOptions.getOptionString("theme"));
        // A value written through putStringOption does not appear through getStringOption, so the
        // two methods use different stores.
        assertNull(GeneralOptions.getStringOption("theme"));
        GeneralOptions.setStringOption("theme", "light");
        // The reverse also holds: setStringOption leaves the value from putStringOption untouched.
        assertEquals("dark", GeneralOptions.getOptionString("theme"));
        assertEquals("light", GeneralOptions.getStringOption("theme"));

        // 3600000 ms is one hour.
        WeatherSettings.INSTANCE.setKeepWeatherMs(3600000L);
        assertEquals(3600000L, WeatherSettings.INSTANCE.getKeepWeatherMs());
        GeneralOptions.setActivitySessionCount(25);
        // 25 sessions alone do not allow the report button; only the explicit switch below turns
        // it on.
        assertFalse("unlicensed", WeatherSettings.INSTANCE.isReportButtonAllowed());
        WeatherSettings.INSTANCE.setShowReportButton(true);
        assertTrue(WeatherSettings.INSTANCE.isReportButtonAllowed());
    }

    @Test
    public void legacyOptionsAreMigrated() throws Exception {
        // The legacy JSON holds four sections: a debug server URL taken from Servers.start(), a
        // custom unit system with Fahrenheit temperature, one favourite location, and a GMT
        // correction of 30 minutes.
        legacyOptions("{\"debug\":{\"serverUrl\":\"" + Servers.start() + "\"},"
            + "\"unitSystem\":{\"selected\":\"custom\",\"customUnitSystem\":{\"temperature\":\"f\"}},"
            + "\"favoriteLocations\":{\"location\":[{\"id\":\"gn:2643743\",\"isFavorite\":true}]},"
            + "\"gmtCorrectionMinutes\":30}");
        Hosts.start();
        assertEquals("custom", MeasureFormatter.geti().getSelectedUnitSystem().id);
        assertEquals("f", MeasureFormatter.geti().getUnitSystem().getUnit("temperature"));
        LocationManager manager = App.geti().getModel().getLocationManager();
        assertTrue(manager.isFavorite("gn:2643743"));
        // Migration also puts the favourite first in the recent locations.
        assertEquals("gn:2643743", manager.getRecentLocations().get(0));
        assertEquals(30, GeneralOptions.getGmtCorrectionMinutes());
    }

    @Test
    public void providerIdsMoveFromTheGeoLocationToTheWeatherManager() throws Exception {
        Hosts.start();
        GeoLocationInfo geo = App.geti().getModel().getLocationManager().getGeoLocationInfo();
        geo.setProviderId("current", "owm");
        // The assertions follow start() at once, so the move is expected to be done when start()
        // returns.
        new MigrateProviderIdsTask().start();
        assertEquals("owm", WeatherManager.getInstance().getSelectedProviderId("current"));
        // After the move the geo-location info no longer holds the current provider id.
        assertNull(geo.getProviderId("current"));
    }
}
