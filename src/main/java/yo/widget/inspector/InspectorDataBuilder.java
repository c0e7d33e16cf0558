/*
 * Builds the data for one inspector widget cell from a moment model and a location. buildData
 * first copies layout settings (columns, scale, background and text color) and then fills weather
 * fields: the visibility flag, icon, wind, feels-like, temperature and click intent. The public
 * fields options, columns and scale must be set before buildData, because fillLayout and fillData
 * read them directly and do not check options for null. handleIntent reads a "locationId" extra
 * and tries selectLocation; if that selects nothing, it asks WidgetController to show the
 * builder's own location.
 */
package yo.widget.inspector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import core.lib.RsSystemContext;

import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherFormatKt;
import app.weather.model.Wind;
import app.weather.model.WindDirection;

import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.units.MeasureFormatter;
import rs.lib.mp.units.UnitLabel;
import rs.lib.time.Moment;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.App;
import yo.host.selection.SelectionModel;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.IconStyler;
import yo.widget.WidgetController;
import yo.widget.forecast.layout.DayStyle;
import yo.widget.forecast.layout.ForecastSettings;
import yo.widget.forecast.layout.WidgetCellBase;

public class InspectorDataBuilder {
    /**
     * Taken from RsSystemContext when the object is created, and used for the click intent and for
     * showLocation.
     */
    private Context context = RsSystemContext.geti().getContext();
    public DayStyle options;

    private final MomentModel momentModel;
    public ForecastSettings sizeOptions;
    public int columns;
    public float scale;
    /**
     * Controls whether fillData attaches the click intent; it starts false, so no intent is set
     * until setVisible(true) is called.
     */
    private boolean visible;
    private final Location location;


    public InspectorDataBuilder(MomentModel momentModel, Location location) {
        this.location = location;
        this.momentModel = momentModel;
    }

    private int pickIcon(@NonNull MomentWeatherData momentWeather, boolean isNight) {
        // A new picker is created on every call; fillData adds its result to the icon set's
        // default icon.
        return new WeatherIconPicker().pickForDayTime(momentWeather, isNight);
    }

    private void fillData(@NonNull InspectorCellData item) {
        MomentWeatherData weather = this.momentModel.weather;
        // Weather counts only when it is available and not expired; the same test guards the wind
        // and feels-like fields below.
        boolean weatherVisible = weather.available && !weather.isExpired();
        // The flag is true exactly when the weather is visible.
        item.weatherVisible = (weatherVisible ? View.VISIBLE : View.INVISIBLE) == View.VISIBLE;
        item.iconSet = this.options.iconSet;
        boolean isNight = this.momentModel.isNight();
        int icon = IconStyler.getDefaultIcon(this.options.iconSet);
        // The resource id is the set's default icon plus the picker's result, so the picker value
        // works as an offset into the chosen icon set.
        icon += pickIcon(weather, isNight);
        item.iconResId = icon;

        String wind;

        if (weather.available && !weather.isExpired()) {
            wind = formatWind(weather);
            // item.wind stays unset when formatWind returns null, which happens when the wind
            // speed is NaN.
            if (wind != null) item.wind = RsLocale.get("Wind") + " " + wind;
        }

        if (weather.available && !weather.isExpired()) {
            String feelsLike = WeatherFormatKt.feelsLike(weather);
            if (feelsLike != null) item.feelsLike = feelsLike;
        }

        // Temperature is filled even when the weather is not visible, unlike wind and feels-like.
        item.temperature = WeatherFormatKt.temperature(weather, false, true);
        PendingIntent clickIntent = WidgetController.createLocationIntent(
                this.context, this.options.widgetId, this.location.getId(), 7);
        // The intent is always created, but it is attached only while the builder is marked
        // visible.
        if (isVisible()) item.clickIntent = clickIntent;
    }


    private void fillLayout(@NonNull InspectorCellData layout) {
        layout.columns = this.columns;
        layout.scale = this.scale;
        layout.backgroundResId = this.options.topRounded ? R.drawable.small_widget_top_rounded_background : R.drawable.small_widget_square_background;
        layout.textColor = this.options.textColor;
    }

    /**
     * Returns null when the speed is NaN. Otherwise it returns speed, optional gust, unit and
     * direction; for example speed 5, gust 8 and a numeric direction give "5-8 <unit>
     * (<compass>)". A gust of 5.005 with speed 5 differs by no more than 0.01, so only "5" is
     * shown.
     */
    protected String formatWind(MomentWeatherData weather) {
        String text = "";

        Wind wind = weather.wind;
        float speed = wind.speed.getFloatValue();
        if (Float.isNaN(speed)) {
            return null;
        }

        // Absolute values are used, so a negative speed or gust is formatted as positive.
        text = MeasureFormatter.getInstance().format("wind_speed", Math.abs(speed), false);
        float gust = wind.gusts.getFloatValue();

        if (!Float.isNaN(gust) && Math.abs(Math.abs(speed) - Math.abs(gust)) > 0.01) {
            text += "-" + MeasureFormatter.getInstance().format("wind_speed", Math.abs(gust), false);
        }
        text += " " + UnitLabel.get(MeasureFormatter.getInstance().getUnitSystem().getUnit("wind_speed"));

        WindDirection direction = wind.direction;
        // A variable direction is shown as the localized "Variable" in place of a compass point; a
        // NaN direction adds nothing.
        if (direction.variable) {
            text += " " + RsLocale.get("Variable");
        } else {
            float value = direction.getFloatValue();
            if (!Float.isNaN(value)) {
                String s = WeatherFormatKt.compassDirection(value, true, false);
                text += " (" + s  + ")";
            }
        }

        return text;
    }

    @NonNull
    public WidgetCellBase buildData() {
        // Layout is filled before data; the result is returned as the WidgetCellBase supertype.
        InspectorCellData data = new InspectorCellData();
        fillLayout(data);
        fillData(data);
        return data;
    }

    public void handleIntent(Intent intent) {
        if (this.momentModel == null) {
            return;
        }
        // Assumes the intent carries extras; a missing "locationId" ends the call quietly.
        Bundle extras = intent.getExtras();
        String id = extras.getString("locationId");
        if (id == null) {
            // no location to select
            return;
        }
        boolean done = this.selectLocation(id);
        if (done) {
            return;
        }
        // Reached when selectLocation returns false, meaning the app is not ready or the selection
        // already matches.
        WidgetController.showLocation(this.context, location.getId(), null, null);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns false when the app is not ready, or when the selection already has this moment and
     * the same location. Otherwise it selects the location at the model's moment and returns true.
     */
    protected boolean selectLocation(String locationId) {
        if (!App.getInstance().isReady()) {
            return false;
        }
        SelectionModel selectionModel = App.getInstance().getSelectionModel();
        Moment moment = this.momentModel.moment;
        LocationManager locationManager = App.getInstance().getModel().getLocationManager();
        String id = selectionModel.getLocationId();

        String resolvedId = locationManager.resolveId(id);
        // The selected id counts as a match whether it equals locationId as stored or after
        // resolveId.
        boolean noChange = selectionModel.getMoment().equals(moment) && (StringUtil.equal(id, locationId) || StringUtil.equal(resolvedId, locationId));
        if (noChange) return false;
        selectionModel.select(locationId, moment);
        return true;
    }

    public void onResize(int spanX, int spanY, boolean isPortrait) {
    }
}
