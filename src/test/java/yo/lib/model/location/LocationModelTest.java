/*
 * Robolectric tests of the location manager against the test servers: downloading a place's info,
 * selecting it and loading its weather, the recents list, home resolution, and season and calendar
 * rules. Each test starts the servers and a fresh started manager. Teardown waits for pending work
 * to settle and then stops the manager's live timer.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.weather.cache.WeatherLoadTask;
import rs.lib.mp.astro.SunRiseSetTime;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.time.TimeUtils;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class LocationModelTest {
    private LocationManager manager;

    @Before
    public void setUp() {
        Servers.start();
        manager = new LocationManager();
        manager.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
        manager.getLiveTimer().stop();
    }

    /**
     * Runs one location info download and waits until it finishes. If it failed, the assert fails
     * with the task's error as the message, so a null error prints as "null". Otherwise the
     * downloaded info is returned.
     */
    private LocationInfo download(String id) throws InterruptedException {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), manager);
        task.start();
        Servers.waitFor(task::isFinished);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        return task.getInfo();
    }

    @Test
    public void anUnseenPlaceIsDownloadedSelectedAndItsMomentKnown() throws Exception {
        LocationInfo info = download("2950159");
        assertEquals("Berlin", info.getName());
        // The downloaded info is stored in the shared collection under the bare id.
        assertEquals(info, LocationInfoCollection.geti().get("2950159"));

        // Selecting a location also puts it into the recents.
        manager.selectLocation("gn:2950159");
        assertEquals("gn:2950159", manager.getSelectedId());
        assertTrue(manager.hasRecent("gn:2950159"));

        Location location = new Location(manager, "app");
        location.select("gn:2950159");
        // Both loads are started before either is waited on. The false argument is the same one
        // the expiry test below passes for the first, unforced load.
        WeatherLoadTask current = location.weather.current.loadWeather(false);
        WeatherLoadTask forecast = location.weather.forecast.loadWeather(false);
        Servers.waitFor(() -> current.isFinished() && forecast.isFinished());
        assertTrue(current.isSuccess() && forecast.isSuccess());

        // The moment model is built after the weather is loaded, and the test still waits until
        // its temperature has a value.
        MomentModel model = new MomentModel(location, "test");
        Servers.waitFor(() -> model.weather.temperature.hasValue());
        assertFalse(Float.isNaN(model.weather.temperature.getFloatValue()));
        SunRiseSetTime sun = model.day.getSunRiseSetTime();
        assertNotNull(sun);
        assertTrue(sun.getSunriseTime() != 0 && sun.getSunriseTime() < sun.getSunsetTime());
    }

    @Test
    public void recentsKeepFavouritesOnTopAndSeventyAtMost() {
        // Recents put the newest first: after ids 1, 2 and 3, "gn:3" leads.
        for (int i = 1; i <= 3; i++) manager.putToRecentsAndPurgeOld("gn:" + i);
        assertEquals("gn:3", manager.getRecentLocations().get(0));
        manager.setFavoriteLocationAndMoveToTop("gn:1", true);
        assertEquals("gn:1", manager.getRecentLocations().get(0));
        assertTrue(manager.isFavorite("gn:1"));
        // 77 more ids make 80 entries, trimmed to 70. The favourite "gn:1" stays on top, the
        // newest "gn:80" comes next, and the old "gn:2" is dropped.
        for (int i = 4; i <= 80; i++) manager.putToRecentsAndPurgeOld("gn:" + i);
        assertEquals(70, manager.getRecentLocations().size());
        assertEquals("gn:1", manager.getRecentLocations().get(0));
        assertEquals("gn:80", manager.getRecentLocations().get(1));
        assertFalse(manager.hasRecent("gn:2"));
        // Putting the favourite again keeps it first.
        manager.putToRecentsAndPurgeOld("gn:1");
        assertEquals("gn:1", manager.getRecentLocations().get(0));
    }

    @Test
    public void homeResolvesFromGeoThenFixedThenDefault() throws Exception {
        // With no geo location and no fixed home, the default home id comes back without a "gn:"
        // prefix.
        assertEquals("2640729", manager.resolveHomeId());
        download("5809844");
        manager.setFixedHomeId("gn:5809844");
        assertEquals("gn:5809844", manager.resolveHomeId());
        // "#home" resolves to the fixed home once one is set.
        assertEquals("gn:5809844", manager.resolveCityId("#home"));
        assertEquals("gn:77", manager.resolveId("77"));
    }

    @Test
    public void seasonsNotableDatesAndWeekends() throws Exception {
        SeasonMap map = new SeasonMap("03.10:spring/06.01:summer/10.01:autumn/11.05:winter");
        // January lands in winter, so the season sequence wraps around the end of the year.
        assertEquals("summer", map.getSequence().get(map.findSeasonIndex(TimeUtils.fromDate(2026, 7, 15))).getSeasonId());
        assertEquals("winter", map.getSequence().get(map.findSeasonIndex(TimeUtils.fromDate(2026, 1, 15))).getSeasonId());
        // A southern place that the server gives no season map gets the default southern map.
        SeasonMap south = new ServerLocationInfo(JsonHelper.parseJsonObject(
                "{\"id\":\"1\",\"name\":\"S\",\"path\":\"S\",\"latitude\":-34,\"longitude\":151}")).getSeasonMap();
        // The southern default map has winter in July and spring in October.
        assertEquals("winter", south.getSequence().get(south.findSeasonIndex(TimeUtils.fromDate(2026, 7, 15))).getSeasonId());
        assertEquals("spring", south.getSequence().get(south.findSeasonIndex(TimeUtils.fromDate(2026, 10, 15))).getSeasonId());

        LocationInfo berlin = download("2950159");
        assertTrue(berlin.isNotableDate(TimeUtils.fromDate(2026, 10, 31), LocationInfo.HALLOWEEN));
        // A date four days before Halloween does not count as that notable date.
        assertFalse(berlin.isNotableDate(TimeUtils.fromDate(2026, 10, 27), LocationInfo.HALLOWEEN));
        assertTrue(berlin.isNotableDate(TimeUtils.fromDate(2027, 3, 28), LocationInfo.EASTER));
        assertTrue(berlin.isNotableDate(TimeUtils.fromDate(2026, 4, 1), LocationInfo.FOOL_DAY));
        // 13 December 2026 is a Sunday and 11 December 2026 a Friday.
        assertTrue(berlin.isWeekend(TimeUtils.fromDate(2026, 12, 13)));
        assertFalse(berlin.isWeekend(TimeUtils.fromDate(2026, 12, 11)));
        assertEquals("de", berlin.findCountryCode());
        assertEquals(2, berlin.getTrafficSide());
        assertEquals(1, download("2640729").getTrafficSide());
    }

    @Test
    public void currentWeatherExpiresThreeHoursAfterItsUpdate() throws Exception {
        // A freshly loaded current weather is not expired and has a positive update time.
        download("2640729");
        Location location = new Location(manager, "app");
        location.select("gn:2640729");
        WeatherLoadTask fresh = location.weather.current.loadWeather(false);
        Servers.waitFor(fresh::isFinished);
        Servers.waitFor(() -> location.weather.current.have());
        assertFalse(location.weather.current.isExpired());
        assertTrue(location.weather.current.getUpdateTime() > 0);

        try {
            // Moving the debug clock 4 hours ahead passes the 3 hour limit. The reload passes
            // true, and the test then waits for the weather to show as expired.
            TimeUtils.setDebugGmt(System.currentTimeMillis() + 4 * 3600 * 1000L);
            WeatherLoadTask later = location.weather.current.loadWeather(true);
            Servers.waitFor(later::isFinished);
            Servers.waitFor(() -> location.weather.current.isExpired());
        } finally {
            // Resetting the debug clock to 0 in finally puts the clock back even if the wait
            // fails.
            TimeUtils.setDebugGmt(0);
        }
    }
}
