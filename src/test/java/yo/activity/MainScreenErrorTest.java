/*
 * Checks that failed weather loads show on the main screen. It starts the host, points the weather
 * server at a local address where loads fail, and launches the main activity. It waits for the
 * reload image in the display tree, forces a new load, and then polls until the screen shows the
 * error's message in quotes.
 */
package yo.activity;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.view.screen.MainScreen;
import app.weather.service.data.server.YoServer;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

/** In a JVM of its own: the weather manager keeps the tasks of earlier tests' screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenErrorTest {
    @After
    public void tearDown() throws Exception {
        Servers.settle();
    }

    /** A failed load of the screen's weather offers the reload button; the reload's error shows in the panel. */
    @Test
    public void aWeatherLoadErrorShowsOnTheScreen() throws Exception {
        Hosts.start();
        YoServer.configure("http://127.0.0.1:9", null);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The app view is built after launch, so the test polls for it before reading the screen.
        Servers.waitFor(() -> activity.getFragment().getAppController().getAppView() != null);
        MainScreen screen = activity.getFragment().getAppController().getAppView().screen;
        app.main.model.AppModel model = activity.getFragment().getAppController().getModel();
        Servers.waitFor(() -> Screens.tree(screen).contains("Image reload"));
        model.getLocation().forceWeatherLoad();
        Servers.waitFor(() -> {
            rs.lib.mp.RsError error = model.getMomentModel().weather.getError();
            // The message is matched quoted, as the tree prints texts, so only the exact error
            // text shown in the panel counts.
            return error != null && Screens.tree(screen).contains("\"" + error.getMessage() + "\"");
        });
    }
}
