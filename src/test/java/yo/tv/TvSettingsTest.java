/*
 * Tests the TV settings steps, opened the way the TV screen opens them. openSettings starts the
 * host and TvActivity, calls openSettings on its fragment, and builds TvSettingsActivity from the
 * recorded intent. The step and click helpers move through GuidedStepFragment screens by action
 * id. Before each read they commit pending fragment transactions and idle the main looper, so the
 * step on top is the current one. The results are checked in options.json and in WeatherManager's
 * selected provider.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.weather.cache.WeatherManager;
import yo.host.App;
import yo.test.Hosts;
import yo.test.Servers;
import yo.tv.settings.CurrentWeatherSourceFragment;
import yo.tv.settings.SettingsFragment;
import yo.tv.settings.SoundSettingsFragment;
import yo.tv.settings.TvSettingsActivity;
import yo.tv.settings.UnitsSettingsFragment;
import yo.tv.settings.WeatherSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class TvSettingsTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    private static GuidedStepFragment step(Activity activity) {
        // A click adds the next step in a transaction, so without this the previous step could
        // still be read as current.
        activity.getFragmentManager().executePendingTransactions();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
    }

    private static GuidedStepFragment click(Activity activity, long id) {
        GuidedStepFragment step = step(activity);
        // Calls the step's own click handler with the action that has the given id, as a remote
        // press would.
        step.onGuidedActionClicked(step.findActionById(id));
        return step(activity);
    }

    private static org.robolectric.android.controller.ActivityController<TvSettingsActivity> openSettings() throws Exception {
        Hosts.start();
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        ((TvFragment) tv.getSupportFragmentManager().getFragments().get(0)).openSettings();
        return Robolectric.buildActivity(TvSettingsActivity.class, Shadows.shadowOf(tv).getNextStartedActivity()).setup();
    }

    @Test
    public void theRowsOpenTheirOwnStepsAndAUnitsChoiceIsStored() throws Exception {
        TvSettingsActivity activity = openSettings().get();
        assertTrue(step(activity) instanceof SettingsFragment);
        // Action 3 opens the sound step and back returns to the main list. There, action 2 opens
        // units, and action 1 chooses a unit and returns to the main list.
        assertTrue(click(activity, 3) instanceof SoundSettingsFragment);
        activity.onBackPressed();
        assertTrue(click(activity, 2) instanceof UnitsSettingsFragment);
        assertTrue(click(activity, 1) instanceof SettingsFragment);
        // Lets the options write reach options.json before the file is read.
        Servers.settle();
        String options = new String(Files.readAllBytes(new File(App.geti().getContext().getFilesDir(), "options.json").toPath()));
        // Spaces are stripped so JSON formatting does not matter; on failure the message shows the
        // whole file.
        assertTrue(options, options.replace(" ", "").contains("\"selected\":\"us\""));
    }

    @Test
    public void theCurrentWeatherStepListsProvidersWithTheirWeatherAndStoresTheChoice() throws Exception {
        TvSettingsActivity activity = openSettings().get();
        // Action 5 opens the weather step, and action 1 within it opens the current weather source
        // list.
        assertTrue(click(activity, 5) instanceof WeatherSettingsFragment);
        GuidedStepFragment current = click(activity, 1);
        assertTrue(current instanceof CurrentWeatherSourceFragment);
        // each provider's row gets its current temperature from the weather server
        Servers.waitFor(() -> current.getActions().stream().allMatch(a -> a.getDescription().toString().endsWith("°C")));
        // The last provider row is chosen; the check below expects its id to be "owm".
        GuidedAction last = current.getActions().get(current.getActions().size() - 1);
        current.onGuidedActionClicked(last);
        // Back closes the source list and returns to the weather step.
        activity.onBackPressed();
        assertTrue(step(activity) instanceof WeatherSettingsFragment);
        assertEquals("owm", WeatherManager.getInstance().getSelectedProviderId("current"));
    }
}
