package yo.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.view.screen.MainScreen;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.RsLocale;
import yo.activity.MainActivity;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.gl.ui.timeBar.WeatherLayer;
import yo.test.Hosts;
import yo.test.Screens;
import yo.test.Servers;

/** The time bar on the main screen, in a JVM of its own (the weather manager keeps the locations of earlier tests' models). */
@RunWith(RobolectricTestRunner.class)
public class TimeBarTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    /** Once the screen has loaded its forecast, the weather layer shows forecast icons and, laid out again, the live icon. */
    @Test
    public void theTimeBarShowsTheLiveAndForecastIcons() throws Exception {
        Hosts.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Servers.waitFor(activity.getFragment()::isAppReady);
        MainScreen screen = activity.getFragment().getAppController().getAppView().screen;
        Servers.waitFor(() -> Screens.tree(screen).contains("Image weather_icons "));
        Screens.settle(activity);
        String tree = Screens.tree(screen);
        assertTrue(tree, tree.contains("WeatherIcon icon_live"));

        // Right to left, with tomorrow shown too, each icon is mirrored once: the live icon keeps
        // its distance from the other edge.
        WeatherLayer layer = ((TimeBar) screen.getChildByName("timeBar")).getWeatherLayer();
        DisplayObject live = layer.getChildByName("icon_live");
        float x = live.getX();
        RsLocale.isRtl = true;
        layer.invalidate();
        layer.validate();
        assertEquals(layer.getWidth() - x - live.getWidth(), live.getX(), 1f);
    }
}
