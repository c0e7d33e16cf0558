/*
 * Edits the forecast provider of one location, named by the "extra_location_id" extra, or the
 * controller's reloaded location when the extra is absent. Every picker change is stored through
 * the controller at once with a false flag. Going back with a provider chosen stores it again with
 * a true flag and returns RESULT_OK, while going back with nothing chosen leaves without a result.
 */
package yo.host.ui.weather;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.core.ui.BaseActivity;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Translator;

import yo.app.R;
import yo.host.App;
import yo.lib.model.location.LocationInfo;

public class ForecastWeatherLocationSettingsActivity extends BaseActivity {

    private WeatherSettingsController settings;
    private ProviderSelector forecastPicker;
    /**
     * The picker's empty id stands for its default entry and is stored as null.
     */
    private EventListener forecastListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            String id = forecastPicker.getSelectedProviderId();
            if ("".equals(id)) id = null;
            saveForecastId(id);
        }
    };

    public ForecastWeatherLocationSettingsActivity() {
        super(App.getInstance().activityHost);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_location_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String contextLocationId = intent.getStringExtra("extra_location_id");
        settings = new WeatherSettingsController();
        if (contextLocationId == null) {
            settings.reloadLocation();
        } else {
            settings.loadLocation(contextLocationId);
        }
        LocationInfo locationInfo = settings.getBaseLocationInfo();
        settings.getLocationInfo();

        setTitle(Translator.translate("Weather forecast") + " - " + locationInfo.getName());

        forecastPicker = new ProviderSelector(this);
        forecastPicker.setLocationInfo(locationInfo);
        forecastPicker.setDefaultProviderId(settings.resolveDefaultProvider("forecast"));
        // The preselected entry is the location's own forecast provider, not the global one.
        forecastPicker.setSelectedProviderId(settings.getLocationProviderId("forecast"));
        forecastPicker.init();
        // Attached after setup, so only later picks reach saveForecastId.
        forecastPicker.selectionSignal.add(forecastListener);
    }

    @Override
    protected void doDestroy() {
        forecastPicker.release();
    }

    @Override
    public void onBackPressed() {
        boolean hasSelection = forecastPicker.isProviderChosen();
        if (hasSelection) {
            Intent data = new Intent();
            String providerId = forecastPicker.getSelectedProviderId();
            if ("".equals(providerId)) providerId = null;
            settings.onForecastProviderSelected(providerId, true);
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void saveForecastId(String providerId) {
        // Uses the false flag; the true flag is kept for the commit on back.
        settings.onForecastProviderSelected(providerId, false);
    }
}
