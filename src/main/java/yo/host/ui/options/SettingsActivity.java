/*
 * Builds its rows in doCreate. Three fixed rows open the notification screen, open the weather
 * screen for a result, or finish with RESULT_REPORT_WEATHER. Each label in
 * R.array.settings_actions adds another row, which finishes with the code at the same index of
 * R.array.settings_action_codes. onActivityResult turns a weather-screen result of 1 into the same
 * report finish.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.core.ui.BaseActivity;

import rs.lib.mp.locale.RsLocale;

import yo.app.R;
import yo.host.App;
import yo.lib.android.view.PropertyView;

/**
 * The settings screen that the main screen opens (request 19): it reaches the notification and
 * weather settings, and "Fix Weather" (here or on the weather screen, which returns 1) finishes
 * with 11, for which the main screen opens the weather report dialog; each of the other entries
 * finishes with the code the main screen handles for it (R.array.settings_action_codes).
 */
public class SettingsActivity extends BaseActivity {
	public static final int RESULT_REPORT_WEATHER = 11;
	/**
	 * Request code used only to recognize the weather screen's result.
	 */
	private static final int RC_WEATHER = 2;

	public SettingsActivity() {
		super(App.getInstance().activityHost);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setContentView(R.layout.settings_activity);
		setTitle(RsLocale.get("Settings"));
		PropertyView notifications = findViewById(R.id.notifications_property);
		notifications.setTitle(RsLocale.get("Notifications"));
		notifications.setOnClickListener(view -> startActivity(new Intent(this, NotificationSettingsActivity.class)));
		PropertyView weather = findViewById(R.id.weather_property);
		weather.setTitle(RsLocale.get("Weather"));
		weather.setOnClickListener(view -> startActivityForResult(new Intent(this, WeatherSettingsActivity.class), RC_WEATHER));
		PropertyView report = findViewById(R.id.report_weather_property);
		report.setTitle(RsLocale.get("Fix Weather"));
		report.setOnClickListener(view -> reportWeather());
		String[] labels = getResources().getStringArray(R.array.settings_actions);
		int[] codes = getResources().getIntArray(R.array.settings_action_codes);
		// The code array is read at each label's index, so it needs at least as many entries as
		// the label array.
		for (int i = 0; i < labels.length; i++) {
			// Copied on each pass, so each row's listener keeps its own code.
			int code = codes[i];
			PropertyView entry = new PropertyView(this, null);
			entry.setTitle(labels[i]);
			// A 16 dp top gap; at density 2.0 that is 32 px.
			entry.setPadding(0, (int) (16 * getResources().getDisplayMetrics().density), 0, 0);
			entry.setOnClickListener(view -> {
				setResult(code);
				finish();
			});
			((ViewGroup) report.getParent()).addView(entry);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result goes only to the base class.
		if (requestCode == RC_WEATHER && resultCode == 1) {
			reportWeather();
		}
	}

	private void reportWeather() {
		setResult(RESULT_REPORT_WEATHER);
		finish();
	}
}
