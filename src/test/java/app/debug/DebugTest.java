/*
 * Robolectric tests that launch MainActivity through the launcher intent against a local test
 * server. They drive the debug panel, time scrubbing, the UI colour scheme and the precipitation
 * panel. tearDown puts the static debug flags and the debug clock back, so each test starts from
 * the same state.
 */
package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.main.view.screen.MainScreen;
import app.weather.model.Precipitation;
import app.weather.service.data.server.YoServer;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.RsThemeImpl;
import rs.lib.mp.BuildFlags;
import rs.lib.mp.DebugConfig;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.TimeUtils;
import rs.lib.time.Moment;
import yo.activity.AppController;
import yo.activity.MainActivity;
import yo.host.App;
import yo.host.settings.DebugSettings;
import yo.lib.model.location.moment.MomentModel;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    /**
     * One hour in ms, used to offset the moment's local time.
     */
    private static final long HOUR = 3600_000L;

    @After
    public void tearDown() throws Exception {
        // These statics outlive a test, so they are reset here for the next one.
        TimeUtils.setDebugGmt(0);
        DebugConfig.enabled = false;
        BuildFlags.isDebug = false;
        Servers.settle();
    }

    /** The main screen from the launcher intent, with the debug panel asked for or not. */
    private static AppController start(boolean panel) throws Exception {
        // The server must be running so its URL can go into the options written below.
        String url = Servers.start();
        JSONObject debug = new JSONObject().put("serverUrl", url).put("panel", panel);
        // Written before Hosts.start, so the app finds the debug server URL and panel flag in its
        // files directory at startup.
        Files.write(new File(App.get().getContext().getFilesDir(), "options.json").toPath(),
                new JSONObject().put("debug", debug).toString().getBytes(StandardCharsets.UTF_8));
        Hosts.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start and resume.
        AppController c = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getFragment().getAppController();
        // Waits until the app view exists, because the tests read screens from it.
        Servers.waitFor(() -> c.getAppView() != null);
        return c;
    }

    /** Debug on: the panel is on the screen, its menu button opens DebugMenuDialog, whose server reset gives configureServers' form. */
    @Test
    public void debugPanelOpensMenuAndResetsServer() throws Exception {
        // The flags are set before start so the app is built with debug on.
        DebugConfig.enabled = true;
        BuildFlags.isDebug = true;
        AppController c = start(true);
        String tree = Screens.tree(c.getAppView().screen);
        assertTrue(tree, tree.contains("Debug Panel"));
        // Child 6 of the debug panel is taken as the menu button, which ties the test to the
        // panel's child order.
        DisplayObject menu = c.getDebugPanel().getPanel().getChildren().get(6);
        ((Button) menu).onAction.dispatch(new Event("action"));
        // Runs the queued main-looper work so the dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(yo.app.R.id.list);
        assertEquals("Server", list.getAdapter().getItem(0).toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog server = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(server).getView()).setText("");
        server.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Servers.settle();
        // Captured after the reset settles, for comparison with a fresh configuration.
        String reset = YoServer.url;
        assertEquals(null, DebugSettings.getServerUrl());
        App.get().getAppConfig().configureServers();
        // Compares the URLs from the first dot onward, so only the part after the first host label
        // must match.
        assertEquals(YoServer.url.substring(YoServer.url.indexOf('.')), reset.substring(reset.indexOf('.')));
    }

    /** TimeSync tweens the moment's time over frames; a target before now returns it to live. */
    @Test
    public void timeSyncScrubsMoment() throws Exception {
        AppController c = start(false);
        Moment moment = c.getModel().getMomentModel().moment;
        // Five hours ahead of the moment's current local time.
        long target = moment.getLocalTimeMs() + 5 * HOUR;
        c.getTimeSync().animateTo(target);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms the animation is under way: the moment has left live time but not yet
        // reached the target.
        assertTrue(!moment.isLive() && moment.getLocalTimeMs() < target);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // By 500 ms in total the moment sits exactly on the target.
        assertEquals(target, moment.getLocalTimeMs());
        // Ten hours back from the target is five hours before the starting time.
        c.getTimeSync().animateTo(target - 10 * HOUR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(moment.isLive());
    }

    /** The theme follows the sun, not the moon: at a full moon's noon it is day, at its midnight night. */
    @Test
    public void uiSchemeFromSun() throws Exception {
        AppController c = start(false);
        MomentModel model = c.getModel().getMomentModel();
        // Noon expects white text and midnight expects 0xEEEEEE.
        assertEquals(0xFFFFFF, scheme(c, model, TimeUtils.toTimestamp(2024, 1, 25, 12, 0, 0)));
        assertEquals(0xEEEEEE, scheme(c, model, TimeUtils.toTimestamp(2024, 1, 25, 0, 0, 0)));
    }

    /**
     * Sets the time and applies the moment before the model, then clears the sky so clouds and
     * intensity play no part. A fresh theme and controller are attached, and the resulting text
     * colour is returned.
     */
    private static int scheme(AppController c, MomentModel model, long localTime) {
        model.moment.setLocalTimeMs(localTime);
        model.moment.apply();
        model.apply();
        model.weather.sky.clouds.setValue("clear");
        model.weather.sky.setIntensity(0);
        RsThemeImpl theme = new RsThemeImpl();
        new UiSchemeController(theme, c.getAppView().screen.stage).attach();
        return theme.getTextColor();
    }

    /** The precipitation panel shows the chance of rain from the moment's weather, hides without a mode, and while the user's session runs (from a touch on the stage until a minute after it). */
    @Test
    public void precipitationPanelFromMoment() throws Exception {
        AppController c = start(false);
        MainScreen screen = c.getAppView().screen;
        // Checks that the neighbouring panels exist before testing this one.
        assertTrue(screen.getChildByName("socialLinks") != null && screen.getChildByName("visibility") != null);
        MomentModel model = c.getModel().getMomentModel();
        Precipitation p = model.weatherController.getDebugWeather().sky.precipitation;
        p.mode = "rain";
        // 0.375 should show as "38%", with 37.5 rounded up.
        p.probability = 0.375f;
        p.error = null;
        DisplayObject panel = screen.getChildByName("precipitationChance");
        // Runs ApplyDebugWeatherTask with the edited debug weather and settles, so the panel text
        // reflects it.
        new ApplyDebugWeatherTask(null, model.weatherController).run();
        Servers.settle();
        String text = Screens.tree(panel);
        assertTrue(text, text.contains("\"Rain chance\"") && text.contains("\"38%\""));
        android.view.View stage = c.getAppView().glView;
        // A touch at the middle of the GL view starts the user's session.
        c.getFragment().getActivity().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, stage.getWidth() / 2f, stage.getHeight() / 2f, 0));
        new ApplyDebugWeatherTask(null, model.weatherController).run();
        Servers.settle();
        // While the session runs, the panel stays hidden even after the weather is applied again.
        assertFalse(panel.isVisible());
        // Idling 61 seconds passes the minute after the touch, so the next apply shows the panel.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        new ApplyDebugWeatherTask(null, model.weatherController).run();
        Servers.settle();
        assertTrue(panel.isVisible());
        model.weather.sky.precipitation.mode = null;
        // With the mode cleared, a model change event alone is enough to hide the panel.
        model.onChange.dispatch(new rs.lib.mp.event.DeltaEvent(Event.CHANGE, new yo.lib.model.location.moment.MomentModelDelta()));
        assertFalse(panel.isVisible());
    }
}
