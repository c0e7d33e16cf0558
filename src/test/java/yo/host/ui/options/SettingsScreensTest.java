package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.host.App;
import yo.host.settings.NotificationOptions;
import yo.test.Hosts;
import yo.test.Servers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @After
    public void tearDown() throws InterruptedException {
        Servers.settle();
    }

    @Test
    public void notificationSettingsShowTheSwitchesAndStoreAChange() throws Exception {
        Hosts.start();
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getFragment();
        assertEquals("Available in Full Version", fragment.findPreference("show_forecast").getSummary());
        SwitchPreferenceCompat umbrella = fragment.findPreference("umbrella");
        boolean before = NotificationOptions.isRainEnabled();
        assertEquals(before, umbrella.isChecked());

        umbrella.performClick();
        assertEquals(!before, NotificationOptions.isRainEnabled());
        Servers.settle();
        File file = new File(App.geti().getContext().getFilesDir(), "options.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals(!before, json.getJSONObject("notification").getJSONObject("rain").getBoolean("enabled"));
    }
}
