/*
 * Checks what the main screen shows for the home and for other places: temperature, sky, time,
 * landscape, the organizer's search and the precipitation chance. Each test starts the host first,
 * sometimes changes servers or the debug clock, and then calls start(), which launches
 * MainActivity and waits for its app view. Screens.tree reads the stage's display tree as text,
 * and Screens.settle lets posted work and server replies finish. tearDown resets the debug clock,
 * destroys the launch and settles the servers, so a moved clock or a live screen does not reach
 * the next test.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.main.view.screen.MainScreen;
import app.weather.cache.WeatherInterval;
import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import app.weather.cache2.ForecastWeather2;
import app.weather.service.data.server.YoServer;
import rs.lib.mp.time.TimeUtils;
import yo.app.R;
import yo.host.App;
import yo.lib.model.location.LocationManager;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenWeatherTest {
    /**
     * Kept in a field so tearDown can destroy the launch and the update test can pause and stop
     * it.
     */
    private ActivityController<MainActivity> launch;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        TimeUtils.setDebugGmt(0);
        launch.destroy();
        Servers.settle();
    }

    private MainScreen start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = launch.get();
        AppController controller = activity.getFragment().getAppController();
        // The app view is created after launch, so its screen is read only once it exists.
        Servers.waitFor(() -> controller.getAppView() != null);
        return controller.getAppView().screen;
    }

    /** The home's name on the location button, its temperature and sky beside it, the time on the time bar. */
    @Test
    public void theStageShowsTheHomeWeather() throws Exception {
        Hosts.start();
        MainScreen screen = start();
        Servers.waitFor(() -> Screens.tree(screen).contains("°"));
        String tree = Screens.tree(screen);
        assertTrue(tree, tree.contains("Button location") && tree.contains("\"Oxford\""));
        // The temperature appears as a quoted text such as "-3°, " or "12.5°, ", followed by a
        // word describing the sky.
        assertTrue(tree, tree.matches("(?s).*\"-?\\d+(\\.\\d)?°, \\w.*"));
        // The time bar's text is one or two hour digits, a colon and two minute digits.
        assertTrue(tree, tree.matches("(?s).*\"\\d?\\d:\\d\\d.*"));
    }

    /** The screen's weather loads again when its record ages out while the screen is started, and no more once it stops. */
    @Test
    public void theWeatherUpdatesItselfUntilTheScreenStops() throws Exception {
        Hosts.start();
        MainScreen screen = start();
        Servers.waitFor(() -> Screens.tree(screen).contains("°"));
        Screens.settle(activity);
        yo.lib.model.location.weather.LocationWeather weather = activity.getFragment().getAppController().getModel().getLocation().weather;
        int[] loads = {0};
        // Counts each new load task on the home weather, from the moment the screen has settled.
        weather.onNewTask.add(e -> loads[0]++);
        later(20);
        // Twenty minutes on, the record has aged out, so the test waits for at least one load that
        // has also finished.
        Servers.waitFor(() -> loads[0] > 0 && weather.getCurrentTask() == null);
        launch.pause().stop();
        int n = loads[0];
        // After pause and stop, two more hours of clock and looper time must start no load at all.
        later(120);
        Screens.settle(activity);
        assertEquals(n, loads[0]);
    }

    /** Moves the app's clock (as the debug panel does) and the looper on by that many minutes. */
    private static void later(int minutes) {
        // The long literal keeps the multiplication in long; 120 minutes gives 7,200,000 ms.
        // idleFor then runs every looper task due within that span.
        TimeUtils.setDebugGmt(TimeUtils.now() + minutes * 60000L);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(minutes));
    }

    /** With no home, the first home is the location server's answer to `auto`, with its landscape on the stage. */
    @Test
    public void theFirstHomeIsFoundThroughAuto() throws Exception {
        Hosts.start();
        MainScreen screen = start();
        LocationManager manager = App.geti().getModel().getLocationManager();
        // The fixed home appears only after the location server answers, so the test polls for it.
        Servers.waitFor(() -> manager.getFixedHomeId() != null);
        Screens.settle(activity);
        assertEquals(manager.getIpLocationInfo().getLocationId(), manager.getFixedHomeId());
        // The stage must show the landscape resolved for "#home", compared by id.
        assertEquals(App.geti().getLandscapeManager().resolveLandscapeForLocation("#home"), screen.stage.getLandscape().info.getId());
    }

    /** When `auto` fails, no home is fixed: the screen still comes up for "#home". */
    @Test
    public void aFailedAutoLeavesNoHome() throws Exception {
        Hosts.start();
        // Changed after the host has started, so only the location lookups made by the launch
        // fail.
        YoServer.locationServerUrl = "http://127.0.0.1:9";
        start();
        Screens.settle(activity);
        assertNull(App.geti().getModel().getLocationManager().getFixedHomeId());
        // The screen still shows the "#home" location even though no home is fixed.
        assertEquals("#home", activity.getFragment().getAppController().getModel().getLocation().getId());
    }

    /**
     * The location button opens the organizer; a place found by search and selected shows on the stage with its weather
     * and its forecast, which a place in the USA has from the nws provider.
     */
    @Test
    public void aPlaceSelectedInTheOrganizerShowsOnTheStage() throws Exception {
        Hosts.start();
        MainScreen screen = start();
        Screens.settle(activity);
        openOrganizer(screen);
        // The organizer lists the home under the label "Home:".
        assertTrue(Screens.texts(activity).contains("Home: Oxford"));
        pickSeattle(screen);
        yo.lib.model.location.weather.ForecastWeather forecast = activity.getFragment().getAppController().getModel().getLocation().weather.forecast;
        Servers.waitFor(forecast::have);
        // forecast::have is polled until the forecast exists, then its provider must resolve to
        // nws.
        assertEquals("nws", forecast.resolveProviderId());
    }

    private void openOrganizer(MainScreen screen) throws InterruptedException {
        screen.getTopBar().getLocationButton().onClick.dispatch(null);
        // Settling lets the organizer open before any search text is typed.
        Screens.settle(activity);
    }

    private void pickSeattle(MainScreen screen) throws Exception {
        ((EditText) activity.findViewById(R.id.search_text)).setText("Seat");
        Screens.settle(activity);
        assertTrue(Screens.tap(activity.findViewById(R.id.search_container), "Seattle"));
        Servers.waitFor(() -> Screens.tree(screen).contains("\"Seattle\"") && Screens.tree(screen).contains("°"));
    }

    /** While the organizer is shown, a touch makes its pending server search wait until the user pauses. */
    @Test
    public void aTouchDelaysTheOrganizersSearch() throws Exception {
        Hosts.start();
        MainScreen screen = start();
        Screens.settle(activity);
        openOrganizer(screen);
        ((EditText) activity.findViewById(R.id.search_text)).setText("Sea");
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMillis(400));
        // A touch 400 ms after typing; 400 ms later there is still no result, so the touch delayed
        // the search, and only a full settle lets it run.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        looper.idleFor(Duration.ofMillis(400));
        assertFalse(Screens.texts(activity).contains("Seattle"));
        Screens.settle(activity);
        assertTrue(Screens.texts(activity).contains("Seattle"));
    }

    /**
     * The precipitation chance shows from the start while the user leaves the screen alone; the home's, from its forecast
     * (its current weather is over three hours old on the debug clock), and then none for Seattle, whose current weather has none.
     */
    @Test
    public void thePrecipitationChanceFollowsThePlace() throws Exception {
        Hosts.start();
        // the first wet hour of the home's forecast more than three hours ahead
        LocationManager locations = App.geti().getModel().getLocationManager();
        // The forecast is loaded through a task of its own before launch, so its intervals can be
        // read from the cache to place the debug clock.
        WeatherRequest request = locations.createWeatherRequest(locations.resolveHomeId(), "forecast");
        WeatherLoadTask load = new WeatherLoadTask(request);
        load.start();
        Servers.waitFor(load::isFinished);
        long wet = 0;
        for (WeatherInterval i : ((ForecastWeather2) WeatherManager.getInstance().getCache().findRecord(request, false)).getForecastIntervals()) {
            // Takes the first interval that starts more than 200 minutes ahead and has a
            // precipitation mode; wet stays 0 when no interval qualifies.
            if (wet == 0 && i.getStartTime() > TimeUtils.now() + 200 * 60000L && i.getWeather().sky.precipitation.hasMode()) wet = i.getStartTime();
        }
        // The clock is set 30 minutes into that interval, so the home's current weather is old and
        // the chance comes from the forecast.
        TimeUtils.setDebugGmt(wet + 30 * 60000L);
        MainScreen screen = start();
        Servers.waitFor(() -> Screens.tree(screen).contains(" chance\""));
        // The real clock is restored before Seattle is picked, so its current weather counts as
        // fresh.
        TimeUtils.setDebugGmt(0);
        openOrganizer(screen);
        pickSeattle(screen);
        Screens.settle(activity);
        // The tree is the message, so a failure shows which chance text was still on screen.
        assertFalse(Screens.tree(screen), Screens.tree(screen).contains(" chance\""));
    }

}
