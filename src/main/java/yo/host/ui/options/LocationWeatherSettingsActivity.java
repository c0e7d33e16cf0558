/*
 * Shows the weather provider settings for one location. doCreate builds a
 * WeatherSettingsController, reloads the location, titles the screen with its name, and fills two
 * rows with the current and forecast provider titles. Tapping a row opens that provider's settings
 * screen for a result. On return, the affected rows are rebound from the same controller so their
 * summaries refresh.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.core.ui.BaseActivity;

import rs.lib.mp.locale.RsLocale;

import yo.app.R;
import yo.host.App;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.host.ui.weather.ForecastWeatherLocationSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.android.view.PropertyView;

public class LocationWeatherSettingsActivity extends BaseActivity {
	private WeatherSettingsController weatherSettings;

	public LocationWeatherSettingsActivity() {
		super(App.getInstance().mainThread);
	}

	private void bindCurrentWeatherProperty() {
		PropertyView view = (PropertyView) findViewById(R.id.current_provider_property);
		view.setTitle(RsLocale.get("Current weather"));
		view.setSummary(this.weatherSettings.getCurrentProviderTitle());
		view.setOnClickListener(view1 -> {
			// Request code 1 is matched in onActivityResult, which then rebinds both rows.
			startActivityForResult(new Intent(this, CurrentWeatherLocationSettingsActivity.class), 1);
		});
	}

	private void bindForecastProperty() {
		PropertyView view = (PropertyView) findViewById(R.id.forecast_provider_property);
		view.setTitle(RsLocale.get("Weather forecast"));
		view.setSummary(this.weatherSettings.getForecastProviderTitle());
		view.setOnClickListener(view2 -> {
			Intent intent = new Intent(this, ForecastWeatherLocationSettingsActivity.class);
			this.startActivityForResult(intent, 2);
		});
	}

	@Override
	protected void doCreate(Bundle bundle) {
		setContentView(R.layout.location_weather_settings_activity);
		Toolbar view = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(view);
		view.setNavigationOnClickListener(view1 -> {
			onBackPressed();
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// weatherSettings is created only here, so both bind methods and onActivityResult depend
		// on doCreate having run.
		this.weatherSettings = new WeatherSettingsController();
		this.weatherSettings.reloadLocation();
		setTitle(this.weatherSettings.getLocationInfo().getName());
		bindCurrentWeatherProperty();
		bindForecastProperty();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results that arrive while isReady is false are dropped.
		if (!isReady()) {
			return;
		}
		// After the current weather screen both rows are rebound. After the forecast screen (code
		// 2) only the forecast row is rebound. Any other code goes to the base class.
		if (requestCode == 1) {
			bindCurrentWeatherProperty();
			bindForecastProperty();
		} else if (requestCode != 2) {
			super.onActivityResult(requestCode, resultCode, intent);
		} else {
			bindForecastProperty();
		}
	}
}
