/*
 * Loads current and forecast weather through WeatherLoadTask and checks what lands in the
 * WeatherManager cache, its files and its provider choice. Each test builds a WeatherRequest from
 * the manager's resolved and selected provider ids, starts the task and waits for it. The cache
 * record then shows the provider, validity and error. The TimeUtils debug clock moves the test
 * past a record's expiry, and a round trip through the state JSON must keep a chosen provider.
 */
package app.weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.weather.cache2.ForecastWeather2;
import app.weather.cache2.MomentWeather;
import app.weather.cache2.WeatherRecord;
import rs.lib.mp.Mp;
import rs.lib.mp.time.TimeUtils;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class WeatherLoadTest {
    /**
     * The manager is obtained through geti() rather than made per test, so tearDown has to put
     * back the clock and the provider choice that a test changed.
     */
    private final WeatherManager manager = WeatherManager.geti();

    @Before
    public void setUp() {
        Servers.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
        // Resetting the debug clock to 0 and clearing the current provider choice stops one test's
        // expiry jump or provider from reaching the next test.
        TimeUtils.setDebugGmt(0);
        manager.setProviderId("current", null);
    }

    /** A request as the location model makes it: the chosen provider, else the resolved one. */
    private WeatherRequest request(String locationId, String requestId) {
        // The constructor gets the provider the manager resolves for the request id. The selected
        // id set next can be null when nothing was chosen.
        WeatherRequest r = new WeatherRequest(locationId, requestId, manager.findProviderId(requestId));
        r.setSelectedProviderId(manager.getSelectedProviderId(requestId));
        r.citem = "app";
        return r;
    }

    private WeatherLoadTask load(WeatherRequest r) throws InterruptedException {
        WeatherLoadTask task = new WeatherLoadTask(r);
        task.start();
        // This waits only for finishing. Callers check success or the error themselves.
        Servers.waitFor(task::isFinished);
        return task;
    }

    @Test
    public void currentAndForecastLoadThroughTheServerIntoTheCaches() throws Exception {
        WeatherRequest current = request("2640729", "current");
        assertTrue(load(current).isSuccess());
        WeatherRequest forecast = request("2640729", "forecast");
        assertTrue(load(forecast).isSuccess());

        MomentWeather record = (MomentWeather) manager.getCache().getRecord(current, false);
        // With no provider chosen, the current record comes from metar and holds a real
        // temperature.
        assertEquals("metar", record.getProviderId());
        assertFalse(Float.isNaN(record.momentData.temperature.getFloatValue()));
        assertTrue(record.isValid());
        ForecastWeather2 days = (ForecastWeather2) manager.getCache().getRecord(forecast, false);
        // The forecast must hold more than 24 intervals, and the first interval must carry a
        // temperature.
        assertTrue(days.getForecastIntervals().size() > 24);
        assertFalse(Float.isNaN(days.getForecastIntervals().get(0).getWeather().temperature.getFloatValue()));

        // One tick of the looper lets the cache write the record out. The file name joins the
        // location id, the request id and the provider id.
        Mp.looper().tick();
        File file = new File(manager.getWeatherDirectory(), "2640729_current_metar.json");
        Servers.waitFor(file::exists);

        // Inside the expiry the cache answers at once, with no request.
        WeatherLoadTask again = new WeatherLoadTask(request("2640729", "current"));
        again.start();
        assertTrue(again.isSuccess());

        // Past the expiry the record is loaded again.
        TimeUtils.setDebugGmt(System.currentTimeMillis() + 2 * 3600 * 1000L);
        assertFalse(record.isValid());
        WeatherLoadTask stale = new WeatherLoadTask(request("2640729", "current"));
        stale.start();
        // Unlike the fresh case, the stale task is still running right after start, because it has
        // to fetch again.
        assertFalse(stale.isFinished());
        Servers.waitFor(stale::isFinished);
        assertTrue(manager.getCache().getRecord(current, false).isValid());
    }

    @Test
    public void providerChoiceSurvivesTheStateJson() throws Exception {
        // The owm choice for current is written into the state map and then cleared, so only
        // readState can bring it back.
        manager.setProviderId("current", "owm");
        LinkedHashMap<String, JsonElement> state = new LinkedHashMap<>();
        manager.writeState(state);
        manager.setProviderId("current", null);
        manager.readState(new JsonObject(state));
        assertEquals("owm", manager.getSelectedProviderId("current"));
        assertEquals("owm", manager.findProviderId("current"));
        // The forecast request id keeps its own resolved provider, yrno, whatever is chosen for
        // current.
        assertEquals("yrno", manager.findProviderId("forecast"));

        // A different location loaded after the restore takes the chosen provider.
        WeatherRequest r = request("2950159", "current");
        assertTrue(load(r).isSuccess());
        WeatherRecord record = manager.getCache().getRecord(r, false);
        assertEquals("owm", record.getProviderId());
    }

    @Test
    public void unknownLocationEndsInTheClientsError() throws Exception {
        WeatherRequest r = request("999999", "current");
        WeatherLoadTask task = load(r);
        assertNotNull(task.getError());
        // The failure reaches the task as the generic error id. The cache record keeps an error
        // and stays invalid.
        assertEquals("error", task.getError().getId());
        WeatherRecord record = manager.getCache().getRecord(r, false);
        assertNotNull(record.getError());
        assertFalse(record.isValid());
        // No task is left registered for this location and request id once the load has failed.
        assertNull(manager.findTask(r.getLocationId(), "current", null));
    }
}
