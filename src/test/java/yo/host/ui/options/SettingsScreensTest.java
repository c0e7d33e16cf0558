/*
 * Tests the settings screens. The notification settings screen must show its switches and store a
 * toggle in the model and in options.json. The main settings screen must open the notification and
 * weather screens, and finish with a result of its own when the weather screen returns code 1.
 * Each test starts the host, and tearDown lets Servers settle afterwards.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

import yo.app.R;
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
        // getFragment returns the preference fragment that holds the switches.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getFragment();
        // The forecast switch shows a full-version label instead of a setting.
        assertEquals("Available in Full Version", fragment.findPreference("show_forecast").getSummary());
        SwitchPreferenceCompat umbrella = fragment.findPreference("umbrella");
        // The starting value is read rather than assumed, so the test holds whatever the default
        // is.
        boolean before = NotificationOptions.isRainEnabled();
        assertEquals(before, umbrella.isChecked());

        umbrella.performClick();
        // A click flips the value in NotificationOptions at once.
        assertEquals(!before, NotificationOptions.isRainEnabled());
        // The file is read only after settling, since the test expects the write to options.json
        // to finish after the click returns.
        Servers.settle();
        File file = new File(App.geti().getContext().getFilesDir(), "options.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // The setting is stored as notification.rain.enabled in the JSON file.
        assertEquals(!before, json.getJSONObject("notification").getJSONObject("rain").getBoolean("enabled"));
    }

    @Test
    public void settingsOpenTheNotificationAndWeatherScreensAndPassOnAReportRequest() throws Exception {
        Hosts.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.notifications_property).performClick();
        // The notification screen is started plainly, while the weather screen below is started
        // for a result.
        assertEquals(NotificationSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.weather_property).performClick();
        Intent weather = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(WeatherSettingsActivity.class.getName(), weather.getComponent().getClassName());

        // A weather-screen result of 1 with no data must make the settings screen finish with
        // result code 11.
        shadowOf(settings).receiveResult(weather, 1, null);
        assertTrue(settings.isFinishing());
        assertEquals(11, shadowOf(settings).getResultCode());
    }
}
