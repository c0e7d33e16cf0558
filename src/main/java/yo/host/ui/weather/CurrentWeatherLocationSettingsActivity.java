/*
 * Edits the current-weather source of one location, given by the "extra_location_id" extra, or the
 * controller's reloaded location when the extra is absent. The user either picks a provider, which
 * is stored through the controller as soon as the picker signals, or picks a weather station from
 * a list opened with request code 1, with a warning first when it is a private weather station.
 * The two choices exclude each other: a station pick clears the picker, and a provider pick clears
 * stationPicked. Back commits whichever came last and returns RESULT_OK, and may first offer
 * Foreca for the forecast too.
 */
package yo.host.ui.weather;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import app.core.ui.BaseActivity;
import app.weather.cache.WeatherManager;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Translator;
import rs.lib.mp.json.JsonHelper;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.App;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;

public class CurrentWeatherLocationSettingsActivity extends BaseActivity {

    private PropertyView stationProperty;
    private ProviderListController providerPicker;
    private WeatherSettingsController settings;
    /**
     * Runs on every picker change; an empty id is the picker's default entry and is stored as
     * null.
     */
    private EventListener providerListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            String id = providerPicker.getSelectedProviderId();
            if ("".equals(id)) id = null;
            saveProviderId(id);
        }
    };
    /**
     * Cleared when the forecast prompt is cancelled, so the next back skips the prompt and goes
     * straight to saving.
     */
    private boolean promptEnabled = true;
    /** A station was picked after the last provider pick; back commits it with the final save. */
    private boolean stationPicked;

    public CurrentWeatherLocationSettingsActivity() {
        super(App.getInstance().activityHost);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.current_weather_settings_activity);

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
        // The picker lists providers for the base location, while the title and the initial
        // selection come from the effective location info.
        LocationInfo locationInfo = settings.getBaseLocationInfo();
        LocationInfo effectiveLocationInfo = settings.getLocationInfo();

        setTitle(Translator.translate("Current weather") + " - " + effectiveLocationInfo.getName());

        stationProperty = findViewById(R.id.station_property);
        updateStationView();
        stationProperty.setOnClickListener(view -> settings.openStationList(this, 1));

        providerPicker = new ProviderListController(this);
        providerPicker.setLocationInfo(locationInfo);
        providerPicker.setDefaultProviderId(settings.resolveDefaultProvider("current"));
        String currentProviderId = effectiveLocationInfo.getProviderId("current");
        if (currentProviderId == null) currentProviderId = "";
        // With a station set, no provider is preselected, matching applyStation, which clears the
        // picker when a station is picked.
        if (effectiveLocationInfo.getStationInfo() == null) {
            providerPicker.setSelectedProviderId(currentProviderId);
        }
        providerPicker.init();
        // Added after the initial selection is set; from here on each pick is stored immediately
        // through saveProviderId.
        providerPicker.selectionSignal.add(providerListener);
    }

    @Override
    protected void doDestroy() {
        // Releases the picker created in doCreate, so doCreate must have run before this.
        providerPicker.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isReady()) return;

        if (requestCode == 1) {
            handleStationResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleStationResult(int resultCode, Intent data) {
        // A cancelled station list leaves the settings unchanged.
        if (RESULT_OK != resultCode) return;

        String providerId = data.getStringExtra("extraProviderId");
        String stationId = data.getStringExtra("extraStationId");
        String stationInfoString = data.getStringExtra("extraStationJson");

        StationInfo station = null;
        JsonObject stationData = null;

        if (stationInfoString != null) {
            stationData = JsonElementKt.getJsonObject(JsonHelper.parseJson(stationInfoString));
            station = StationInfo.fromJson(stationData);
        }

        // The type field of the station JSON decides whether the station is private ("pws"); only
        // then is the id prefixed with "pws:".
        String type = JsonHelper.getString(stationData, "type");
        boolean privateWeatherStation = StringUtil.equal(type, "pws");
        if (privateWeatherStation) {
            stationId = "pws:" + stationId;
        }
        // Private stations need confirmation: OK applies the station, while Cancel closes the
        // dialog and leaves the previous choice in place.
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

    private void applyStation(String providerId, StationInfo station) {
        // Clearing the picker keeps a provider and a station from both looking selected;
        // stationPicked then routes back to the station save path.
        providerPicker.setSelectedProviderId(null);
        settings.onStationSelected(providerId, station, false);
        stationPicked = true;
        updateStationView();
    }

    @Override
    public void onBackPressed() {
        // A station picked after the last provider pick wins: the settings are saved and no
        // forecast prompt is shown.
        if (stationPicked) {
            settings.save();
            setResult(RESULT_OK, new Intent());
            finish();
            return;
        }
        // With neither a chosen provider nor a newer station, back leaves without setting a
        // result.
        boolean hasSelection = providerPicker.isProviderChosen();
        if (hasSelection) {
            if (shouldAskForecast()) {
                showForecastPrompt();
                return;
            }

            saveAndFinish();
        } else {
            super.onBackPressed();
        }
    }

    private boolean shouldAskForecast() {
        String providerId = getSelectedProviderId();
        if (!promptEnabled) return false;
        boolean isSelectedForeca = "foreca".equals(providerId) || "foreca-nowcasting".equals(providerId);
        boolean isPrevSelectedForeca = "foreca".equals(settings.getLocationProviderId("forecast"));
        // Example: selecting foreca-nowcasting while the location forecast id is null opens the
        // prompt; if the location forecast is already "foreca", or the prompt was cancelled
        // earlier, it does not.
        return isSelectedForeca && !isPrevSelectedForeca;
    }

    private void showForecastPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Translator.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderTitle("foreca")));
        builder.setPositiveButton(Translator.translate("Yes"), (dialog1, which) -> {
            // Yes also points the location's forecast at Foreca before the current choice is
            // committed.
            settings.onForecastProviderSelected("foreca", true);
            saveAndFinish();
        });
        builder.setNegativeButton(Translator.translate("No"), (dialog12, which) -> saveAndFinish());
        builder.setOnCancelListener(dialog13 -> promptEnabled = false);
        builder.create().show();
    }

    private void updateStationView() {
        stationProperty.setTitle(Translator.translate("Weather station"));
        stationProperty.setSummary(settings.getStationTitle());
    }

    private void saveAndFinish() {
        String providerId = getSelectedProviderId();
        // The true flag is used only on this exit path; the immediate per-pick calls in
        // saveProviderId pass false.
        settings.onCurrentProviderSelected(providerId, true);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private String getSelectedProviderId() {
        String s = providerPicker.getSelectedProviderId();
        if ("".equals(s)) s = null;
        return s;
    }

    private void saveProviderId(String providerId) {
        // A provider pick supersedes any station picked before it, so back takes the provider
        // path.
        stationPicked = false;
        settings.onCurrentProviderSelected(providerId, false);
        updateStationView();
    }
}
