package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.view.screen.MainScreen;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        Servers.settle();
    }

    /** From the launcher intent the main screen comes up for the home, its landscape on the stage under the panels. */
    @Test
    public void launcherShowsHome() throws Exception {
        Hosts.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainFragment fragment = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getFragment();
        Servers.waitFor(() -> fragment.getAppController().getAppView() != null);
        MainScreen screen = fragment.getAppController().getAppView().screen;
        assertEquals("#home", fragment.getAppController().getModel().getLocation().getId());
        assertTrue(screen.stage.getLandscape() != null && screen.getTopBar().getLocationButton() != null);
        StringBuilder tree = new StringBuilder();
        screen.describe(tree, "");
        assertTrue(tree.toString(), tree.toString().contains("TimeBar"));
    }
}
