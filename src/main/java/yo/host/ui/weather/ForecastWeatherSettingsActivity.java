/*
 * Edits the app-wide forecast provider, preselected with the global choice, with its default entry
 * set to the provider WeatherManager resolves for the forecast scope. Nothing is stored while
 * picking. On back a chosen provider is set globally, but when the loaded location has its own
 * forecast provider a dialog first asks whether to clear it too, and the dialog's buttons finish
 * the activity.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.core.ui.BaseActivity;
import app.weather.cache.WeatherManager;

import rs.lib.mp.locale.Translator;

import yo.app.R;
import yo.host.App;
import yo.lib.model.location.LocationInfo;

public class ForecastWeatherSettingsActivity extends BaseActivity {

    private WeatherSettingsController settings;
    private ProviderSelector forecastPicker;

    public ForecastWeatherSettingsActivity() {
        super(App.getInstance().activityHost);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.forecast_weather_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(Translator.translate("Weather forecast"));

        settings = new WeatherSettingsController();
        settings.reloadLocation();
        LocationInfo locationInfo = settings.getBaseLocationInfo();
        settings.getLocationInfo();

        forecastPicker = new ProviderSelector(this);
        forecastPicker.setLocationInfo(locationInfo);
        forecastPicker.setDefaultProviderId(WeatherManager.getInstance().resolveProviderId("forecast"));
        forecastPicker.setSelectedProviderId(WeatherManager.getInstance().getSelectedProviderId("forecast"));
        forecastPicker.init();
    }

    @Override
    protected void doDestroy() {
        forecastPicker.release();
    }

    @Override
    public void onBackPressed() {
        boolean hasSelection = forecastPicker.isProviderChosen();
        if (hasSelection) {
            // Example: a location forecast id of "y" opens the dialog and keeps the screen open; a
            // null id applies at once and continues with the normal back.
            if (settings.getLocationProviderId("forecast") != null) {
                showUseDialog();
                return;
            }
            applyForecast(false);
        }
        super.onBackPressed();
    }

    private void applyForecast(boolean useForAll) {
        String id = getSelectedProviderId();
        // Yes in the dialog clears the location's own forecast provider before the global one is
        // set; an empty picker entry sets the global provider to null.
        if (useForAll) {
            settings.resetProvider("forecast");
        }
        settings.onGlobalProviderSelected(id, "forecast");
    }

    private String getSelectedProviderId() {
        String s = forecastPicker.getSelectedProviderId();
        if ("".equals(s)) s = null;
        return s;
    }

    private String getForecastProviderName() {
        String providerId = getSelectedProviderId();
        // With the default entry selected, the dialog names the provider found for the forecast
        // scope instead.
        if (providerId == null) providerId = WeatherManager.getInstance().findProviderId("forecast");
        return WeatherManager.getProviderTitle(providerId);
    }

    private void showUseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Translator.format("Do you want to use \"{0}\" for \"{1}\"?", getForecastProviderName(), settings.getLocationInfo().getName()));
        builder.setPositiveButton(Translator.translate("Yes"), (dialog1, whichButton) -> {
            applyForecast(true);
            finish();
        });
        builder.setNegativeButton(Translator.translate("No"), (dialog, which) -> {
            applyForecast(false);
            finish();
        });
        builder.create().show();
    }
}
