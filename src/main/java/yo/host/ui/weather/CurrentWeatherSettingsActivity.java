/*
 * Edits the app-wide current-weather provider and optionally the station, using the loaded
 * location only to list its providers and to check for an override. Unlike the per-location
 * screen, picker changes are not stored as they happen; the choice is applied when the user goes
 * back. Back may first offer Foreca for the forecast. Then, when the location has its own current
 * provider, it asks whether the global choice should also replace it. The asking paths finish the
 * activity from the dialog buttons, while the direct path returns to the caller through the normal
 * back handling.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.core.ui.BaseActivity;
import app.weather.cache.WeatherManager;

import rs.lib.mp.locale.Translator;
import rs.lib.mp.json.JsonHelper;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.App;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;

public class CurrentWeatherSettingsActivity extends BaseActivity {

    private PropertyView stationProperty;
    private ProviderListController providerPicker;
    private WeatherSettingsController settings;
    /**
     * Set once the user accepts Foreca for the forecast in the prompt; it makes a later "use for
     * all" also clear the location's forecast provider.
     */
    private boolean forecastSelected;
    private boolean promptEnabled = true;

    public CurrentWeatherSettingsActivity() {
        super(App.getInstance().activityHost);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.current_weather_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(Translator.translate("Current weather"));

        settings = new WeatherSettingsController();
        settings.reloadLocation();

        stationProperty = findViewById(R.id.station_property);
        // Callers can hide the station section with a false "allow_station_settings" extra; the
        // section is shown when the extra is missing.
        boolean allowStationSettings = getIntent().getBooleanExtra("allow_station_settings", true);
        findViewById(R.id.station_section).setVisibility(allowStationSettings ? View.VISIBLE : View.GONE);
        updateStationView();
        stationProperty.setOnClickListener(view -> settings.openStationList(this, 1));

        LocationInfo locationInfo = settings.getBaseLocationInfo();
        LocationManager lm = App.getInstance().getModel().getLocationManager();

        providerPicker = new ProviderListController(this);
        providerPicker.setLocationInfo(locationInfo);
        // The default entry is resolved for the base location's id, while the preselected entry is
        // the global current provider.
        providerPicker.setDefaultProviderId(lm.resolveDefaultProviderId(locationInfo.getId(), "current"));
        providerPicker.setSelectedProviderId(WeatherManager.getInstance().getSelectedProviderId("current"));
        // No selection listener is attached, so picks stay in the picker until back applies them.
        providerPicker.init();
    }

    @Override
    protected void doDestroy() {
        providerPicker.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isReady()) return;

        // Code 1 is the station list opened from the station row.
        if (requestCode == 1) {
            handleStationResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleStationResult(int resultCode, Intent data) {
        if (RESULT_OK != resultCode) return;

        String providerId = data.getStringExtra("extraProviderId");
        String stationId = data.getStringExtra("extraStationId");
        String stationInfoString = data.getStringExtra("extraStationJson");

        StationInfo station = null;
        boolean privateWeatherStation = false;

        // Without station JSON no type is known, so the station is never treated as private and no
        // warning is shown.
        if (stationInfoString != null) {
            JsonObject stationData = JsonElementKt.getJsonObject(JsonHelper.parseJson(stationInfoString));
            station = StationInfo.fromJson(stationData);

            String type = JsonHelper.getString(stationData, "type");
            privateWeatherStation = StringUtil.equal(type, "pws");
            if (privateWeatherStation) {
                stationId = "pws:" + stationId;
            }
        }
        if (stationId != null && privateWeatherStation) {
            String title = Translator.translate("Warning").toUpperCase();
            String message = Translator.format("Private Weather Stations may not be reliable.") + "\n\n" +
                    Translator.format("Do you really want to receive the weather from \"{0}\"?", station.getCleanId() + " " + station.getName());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setTitle(title);
            StationInfo finalStation = station;
            builder.setPositiveButton("OK", (dialog, whichButton) -> {
                applyStation(providerId, finalStation);
            });
            builder.setNegativeButton(Translator.translate("Cancel"), (dialog, which) -> {
                dialog.cancel();
            });
            builder.create().show();
            return;
        }

        applyStation(providerId, station);
    }

    private String getCurrentProviderName() {
        String providerId = getSelectedProviderId();
        // With the default entry selected, the dialog names the provider found for the current
        // scope instead.
        if (providerId == null) providerId = WeatherManager.getInstance().findProviderId("current");
        return WeatherManager.getProviderTitle(providerId);
    }

    private void applyStation(String providerId, StationInfo station) {
        // Unlike the per-location screen, the picker is left as it is, so a chosen provider is
        // still applied on back after a station pick.
        settings.onStationSelected(providerId, station, false);
        updateStationView();
    }

    @Override
    public void onBackPressed() {
        // If nothing was chosen, back just leaves; otherwise it returns early whenever a dialog
        // takes over finishing.
        boolean hasSelection = providerPicker.isProviderChosen();
        if (hasSelection) {
            if (shouldAskForecast()) {
                showForecastPrompt();
                return;
            }
            boolean shouldGoBack = applyProviderOrAsk();
            if (!shouldGoBack) return;
        }

        super.onBackPressed();
    }

    private boolean shouldAskForecast() {
        String providerId = getSelectedProviderId();
        if (!promptEnabled) return false;
        boolean isSelectedForeca = "foreca".equals(providerId) || "foreca-nowcasting".equals(providerId);
        // Example: picking foreca-nowcasting while the global forecast is "foreca-nowcasting", or
        // anything other than exactly "foreca", still opens the prompt.
        boolean isPrevSelectedForeca = "foreca".equals(WeatherManager.getInstance().getSelectedProviderId("forecast"));
        return isSelectedForeca && !isPrevSelectedForeca;
    }

    private void showForecastPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Translator.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderTitle("foreca")));
        builder.setPositiveButton(Translator.translate("Yes"), (dialog1, which) -> {
            String id = "foreca";
            forecastSelected = true;
            // The forecast is set globally right away, before the current provider is applied or
            // confirmed.
            settings.onGlobalProviderSelected(id, "forecast");
            boolean shouldGoBack = applyProviderOrAsk();
            // When the use dialog is shown instead, its buttons finish the activity.
            if (shouldGoBack) {
                finish();
            }
        });
        builder.setNegativeButton(Translator.translate("No"), (dialog12, which) -> {
            boolean shouldGoBack = applyProviderOrAsk();
            if (shouldGoBack) {
                finish();
            }
        });
        builder.setOnCancelListener(dialog13 -> promptEnabled = true);
        builder.create().show();
    }

    private void showUseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Translator.format("Do you want to use \"{0}\" for \"{1}\"?", getCurrentProviderName(), settings.getLocationInfo().getName()));
        builder.setPositiveButton(Translator.translate("Yes"), (dialog1, whichButton) -> {
            applyProvider(true);
            finish();
        });
        builder.setNegativeButton(Translator.translate("No"), (dialog, which) -> {
            applyProvider(false);
            finish();
        });
        builder.create().show();
    }

    private void updateStationView() {
        stationProperty.setTitle(Translator.translate("Weather station"));
        stationProperty.setSummary(settings.getStationTitle());
    }

    /**
     * With useForAll, the location's own current provider is cleared first, along with its
     * forecast provider when Foreca was accepted for the forecast; the global current provider is
     * set in either case, to null for the default entry.
     */
    private void applyProvider(boolean useForAll) {
        String id = getSelectedProviderId();
        if (useForAll) {
            settings.resetProvider("current");
            if (forecastSelected) {
                settings.resetProvider("forecast");
            }
        }
        settings.onGlobalProviderSelected(id, "current");
    }

    // Asks first when the location has its own current provider; returns true if applied right away
    private boolean applyProviderOrAsk() {
        // Example: a location current id of "x" opens the dialog and keeps the screen open; a null
        // id applies at once.
        if (settings.getLocationProviderId("current") != null) {
            showUseDialog();
            return false;
        } else {
            applyProvider(false);
            return true;
        }
    }

    private String getSelectedProviderId() {
        String s = providerPicker.getSelectedProviderId();
        if ("".equals(s)) s = null;
        return s;
    }
}
