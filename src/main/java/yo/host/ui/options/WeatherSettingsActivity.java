/*
 * Shows the app-wide weather settings screen: the global current-weather and forecast providers,
 * the providers set for the selected location, and three switches for parameters that only Foreca
 * supplies. Each row opens a sub-screen with its own request code, and the returned code decides
 * which rows are saved and rebound. The switches are derived state: they read as checked and
 * locked when Foreca serves both global scopes with no conflicting location override. Tapping one
 * leads through one or two confirmation dialogs to applyProviders, which sets Foreca globally and
 * redraws every row; declining any dialog rebinds the switches so the tap is undone.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import app.core.ui.BaseActivity;
import app.weather.cache.WeatherManager;

import rs.lib.mp.locale.Translator;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.App;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.host.ui.weather.ForecastWeatherSettingsActivity;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.location.LocationManager;

public class WeatherSettingsActivity extends BaseActivity {

    /**
     * Created in doCreate and holding the loaded location; it is null until then, which is why
     * onActivityResult may have to defer its work.
     */
    private WeatherSettingsController settings;
    // Request code received before the controller was created, handled once doCreate() runs
    private int pendingRequestCode = -1;

    public WeatherSettingsActivity() {
        super(App.getInstance().activityHost);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.weather_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(Translator.translate("Weather"));

        // The controller must exist and load the location before any bind method runs, because the
        // bind methods read the location's name and provider ids from it.
        settings = new WeatherSettingsController();
        settings.reloadLocation();
        LocationManager lm = App.getInstance().getModel().getLocationManager();

        Button reportWeatherButton = findViewById(R.id.report_weather_button);
        reportWeatherButton.setText(Translator.translate("Fix Weather"));
        // Reporting is offered only while the selected location id is exactly "#home"; for any
        // other id the button stays disabled.
        reportWeatherButton.setEnabled("#home".equals(lm.getSelectedId()));
        // Finishing with result code 1 hands the report request back to the caller instead of
        // opening anything here.
        reportWeatherButton.setOnClickListener(view -> finishWithResult());

        bindCurrentProvider();
        bindForecastProvider();
        bindLocationProvider();
        bindSwitches();

        // Replays a sub-screen result that arrived before settings existed, now that every view is
        // bound.
        if (pendingRequestCode != -1) {
            handleActivityRequest(pendingRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the base activity is ready are dropped, not deferred.
        if (!isReady()) return;

        // Only the latest request code is buffered; the result code and data are never read, so
        // any return from a sub-screen triggers the rebind.
        if (settings == null) {
            pendingRequestCode = requestCode;
            return;
        }

        handleActivityRequest(requestCode);
    }

    /**
     * Sets Foreca globally, but asks first when the location has a non-Foreca provider of its own.
     * For example, a location current id "x" with a null forecast id opens the dialog, while null
     * or Foreca ids for both scopes apply at once without resetting the location.
     */
    private void applyOrConfirmProviders() {
        String currentProviderId = settings.getLocationProviderId("current");
        String forecastProviderId = settings.getLocationProviderId("forecast");
        if ((forecastProviderId != null && !isForecaProvider(forecastProviderId)) || (currentProviderId != null && !isForecaProvider(currentProviderId))) {
            showUseForecaDialog();
            return;
        }

        applyProviders(false);
    }

    private void finishWithResult() {
        setResult(1);
        finish();
    }

    /**
     * Yes applies Foreca globally and clears the location's own current and forecast providers; No
     * or cancel only rebinds the switches, which reverts the tapped one to its derived state.
     */
    private void showUseForecaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Translator.format("Do you want to use \"{0}\" for \"{1}\"?", WeatherManager.getProviderTitle("foreca"), settings.getLocationInfo().getName()));
        builder.setPositiveButton(Translator.translate("Yes"), (dialog, whichButton) -> {
            applyProviders(true);
        });
        builder.setNegativeButton(Translator.translate("No"), (dialog, which) -> bindSwitches());
        builder.setOnCancelListener(dialog1 -> bindSwitches());
        builder.create().show();
    }

    /**
     * Shown when the user taps an enabled, unchecked switch; Yes moves on to the override check in
     * applyOrConfirmProviders, and No or cancel rebinds the switches to undo the toggle.
     */
    private void showForecaOnlyDialog(String switchName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = Translator.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", switchName, WeatherManager.getProviderTitle("foreca"));
        builder.setMessage(message + "\n\n" + Translator.format("Receive weather from \"{0}\"?", WeatherManager.getProviderTitle("foreca")));
        builder.setPositiveButton(Translator.translate("Yes"), (dialog1, which) -> applyOrConfirmProviders());
        builder.setNegativeButton(Translator.translate("No"), (dialog12, which) -> bindSwitches());
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(dialog1 -> bindSwitches());
        dialog.show();
    }

    private void bindCurrentProvider() {
        PropertyView propertyView = findViewById(R.id.current_provider_property);
        propertyView.setTitle(Translator.translate("Current weather"));
        // A null id means no global choice and is shown as "Default".
        String id = WeatherManager.getInstance().getSelectedProviderId("current");
        String summary = Translator.translate("Default");
        if (id != null) {
            summary = getProviderSummary("current", id);
        }
        propertyView.setSummary(summary);
        // Request code 1 is routed through handleActivityRequest, which saves and then rebinds the
        // current, forecast and switch rows.
        propertyView.setOnClickListener(view -> startActivityForResult(new Intent(this, CurrentWeatherSettingsActivity.class), 1));
    }

    private void bindForecastProvider() {
        PropertyView propertyView = findViewById(R.id.forecast_provider_property);
        propertyView.setTitle(Translator.translate("Weather forecast"));
        String id = WeatherManager.getInstance().getSelectedProviderId("forecast");
        String summary = Translator.translate("Default");
        if (id != null) {
            summary = getProviderSummary("forecast", id);
        }
        propertyView.setSummary(summary);
        propertyView.setOnClickListener(view -> startActivityForResult(new Intent(this, ForecastWeatherSettingsActivity.class), 2));
    }

    private void bindLocationProvider() {
        PropertyView propertyView = findViewById(R.id.location_provider_property);
        propertyView.setTitle(settings.getLocationInfo().getName());
        propertyView.setSummary(settings.getProviderSummary());
        propertyView.getSummary().setMaxLines(3);
        // Request code 3 triggers no save here; only the switches and this row are rebound.
        propertyView.setOnClickListener(view -> startActivityForResult(new Intent(this, LocationWeatherSettingsActivity.class), 3));
    }

    private void bindRainChanceSwitch() {
        YoSwitch sw = findViewById(R.id.show_rain_chance);

        String title = Translator.translate("Rain chance");
        sw.setText(title);
        // The listener is detached before setChecked so the programmatic change cannot open the
        // Foreca dialog; the isPressed guard in the new listener also drops any change not made by
        // a touch.
        sw.setOnCheckedChangeListener(null);
        boolean selected = isForecaSelected();
        // When Foreca is active the switch is checked and disabled, so a tap is only possible on
        // an unchecked switch, that is, one that turns it on.
        sw.setEnabled(!selected);
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(selected);

        sw.setOnCheckedChangeListener((v, isChecked) -> {
            if (!v.isPressed()) return;
            showForecaOnlyDialog(title);
        });
    }

    private void bindUvIndexSwitch() {
        YoSwitch sw = findViewById(R.id.show_uv_index);

        String title = Translator.translate("UV index");
        sw.setText(title);
        // Same detach, derive and reattach order as the rain chance switch.
        sw.setOnCheckedChangeListener(null);
        boolean selected = isForecaSelected();
        sw.setEnabled(!selected);
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(selected);

        sw.setOnCheckedChangeListener((v, isChecked) -> {
            if (!v.isPressed()) return;
            showForecaOnlyDialog(title);
        });
    }

    private void bindWaterTemperatureSwitch() {
        YoSwitch sw = findViewById(R.id.show_water_temperature);

        // Same detach, derive and reattach order as the rain chance switch.
        sw.setOnCheckedChangeListener(null);

        String title = Translator.translate("Water temperature");
        sw.setText(title);
        boolean selected = isForecaSelected();
        sw.setEnabled(!selected);
        sw.setOnCheckedChangeListener(null);
        sw.setChecked(selected);

        sw.setOnCheckedChangeListener((v, isChecked) -> {
            if (!v.isPressed()) return;
            showForecaOnlyDialog(title);
        });
    }

    /**
     * Rebinding is also how the dialogs revert a switch the user toggled but did not confirm.
     */
    private void bindSwitches() {
        bindWaterTemperatureSwitch();
        bindUvIndexSwitch();
        bindRainChanceSwitch();
    }

    /**
     * Example: with resetSecondary true, location current "x" and forecast "y" are cleared, then
     * the global current becomes foreca-nowcasting and the forecast foreca, so isForecaSelected
     * turns true and the rebound switches show checked and disabled.
     */
    private void applyProviders(boolean resetSecondary) {
        if (resetSecondary) {
            settings.resetProvider("current");
            settings.resetProvider("forecast");
        }
        settings.onGlobalProviderSelected("foreca-nowcasting", "current");
        settings.onGlobalProviderSelected("foreca", "forecast");
        bindSwitches();
        bindCurrentProvider();
        bindForecastProvider();
        bindLocationProvider();
    }

    /**
     * Both callers pass only non-null ids, so in practice this returns the provider's display
     * title.
     */
    private String getProviderSummary(String scopeId, String providerId) {
        if (StringUtil.equal(providerId, null)) return Translator.translate("Default");
        return WeatherManager.getProviderTitle(providerId);
    }

    /**
     * Code 1 comes from the current-weather screen, whose forecast prompt can also change the
     * forecast provider, so both provider rows are rebound; code 2 comes from the forecast screen
     * and code 3 from the location screen. Unknown codes return before the location row is
     * rebound.
     */
    private void handleActivityRequest(int requestCode) {
        if (requestCode == 1) {
            settings.save();
            bindCurrentProvider();
            bindForecastProvider();
            bindSwitches();
        } else if (requestCode == 2) {
            settings.save();
            bindForecastProvider();
            bindSwitches();
        } else if (requestCode == 3) {
            bindSwitches();
        } else {
            return;
        }
        bindLocationProvider();
    }

    // True when Foreca is selected globally and no location overrides it
    private boolean isForecaSelected() {
        // Example: a global forecast "foreca" and current "foreca-nowcasting" give isSelected
        // true; a null global id for either scope makes it false, because isForecaProvider(null)
        // is false.
        boolean isSelected = isForecaProvider(WeatherManager.getInstance().getSelectedProviderId("forecast")) && isForecaProvider(WeatherManager.getInstance().getSelectedProviderId("current"));
        String currentProviderId = settings.getLocationProviderId("current");
        String forecastProviderId = settings.getLocationProviderId("forecast");
        // A location id counts as conflicting only when it is non-null and not a Foreca id; null
        // ids never block the result.
        boolean isConfigured = !(currentProviderId != null && !isForecaProvider(currentProviderId) || (forecastProviderId != null && !isForecaProvider(forecastProviderId)));
        return isSelected && isConfigured;
    }

    private boolean isForecaProvider(String providerId) {
        // The nowcasting id and the forecast id both count as Foreca; null matches neither.
        return "foreca".equals(providerId) || "foreca-nowcasting".equals(providerId);
    }
}
