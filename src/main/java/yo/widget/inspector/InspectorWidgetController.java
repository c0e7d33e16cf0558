/*
 * Drives the inspector widget by building a RemoteViews with location name, temperature, icon,
 * wind, description, pressure, feels-like, humidity, update time, dew point, sunrise and sunset,
 * then pushing it through AppWidgetManager. The constructor registers an app location listener.
 * onAttach requests an update and subscribes to moment-model and selection changes, and onDetach
 * removes all three listeners and disposes the panel helper. A selection event for this widget's
 * location copies the selected moment into the moment model before the update. updateWidget skips
 * the push when createRemoteViews returns null because no location info exists.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import core.android.platform.display.DisplayUtil;

import app.weather.cache.WeatherFormatKt;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.App;
import yo.host.LocationSelectEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.views.ViewHelper;
import yo.widget.PanelHelper;
import yo.widget.clock.info.ClockTextMeasurer;
import app.weather.cache.MomentWeatherData;
import app.core.AppLog;

public class InspectorWidgetController extends WidgetController {
    /**
     * Added in the constructor rather than in onAttach; onDetach removes it together with the
     * other listeners.
     */
    private final App.LocationListener locationListener = changed -> requestUpdate();
    /**
     * Started in onAttach, applied to every RemoteViews in updateWidget, and disposed and set to
     * null in onDetach.
     */
    private PanelHelper panelHelper;
    private EventListener<Event> modelListener = event -> requestUpdate();
    /**
     * Shrinks the temperature font so the formatted text fits; fitTextSize works in pixels.
     */
    private final ClockTextMeasurer temperatureMeasurer;

    public InspectorWidgetController(Context context, WidgetInfo info) {
        super(context, info, "InspectorWidgetController");
        this.panelHelper = new PanelHelper(this);
        App.getInstance().addLocationListener(this.locationListener);
        this.temperatureMeasurer = new ClockTextMeasurer(context);
    }

    /**
     * On a match by raw or resolved id, the selected moment is copied into the moment model, then
     * invalidateAll and apply make it recompute for that time. An update is requested in either
     * case.
     */
    private EventListener<Event> selectionListener = event -> {
        LocationSelectEvent selectEvent = (LocationSelectEvent)event;
        if (StringUtil.equal(this.locationModel.getLocation().getId(), selectEvent.locationId) || StringUtil.equal(this.locationModel.getLocation().getResolvedId(), selectEvent.locationId)) {
            MomentModel momentModel = this.locationModel.getMomentModel();
            momentModel.moment.assign(selectEvent.moment);
            momentModel.invalidateAll();
            momentModel.apply();
        }
        
        requestUpdate();
    };
    
    @Override
    public void onOptionsChanged(Bundle options) {
        super.onOptionsChanged(options);
        requestUpdate();
    }

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);

        if (this.locationModel == null) {
            return;
        }

        // Location switching is gated by the base class, and nothing below runs when it is
        // refused.
        if (!canSwitchLocation()) {
            return;
        }

        Bundle extras = intent.getExtras();
        // Assumes the intent has extras; the id is only checked for presence before the switch is
        // handed to the base class.
        String id = extras.getString("locationId");
        if (id == null) {
            // no location to select
            return;
        }
        handleLocationSwitch();
    }

    @Override
    @Nullable
    public RemoteViews createRemoteViews() {
        // Default temperature size; tall layouts replace it with the big size below.
        int textSize = DisplayUtil.getDimensionDp(this.context, R.dimen.inspector_widget_temperature_text_size);
        RemoteViews views;
        int layoutId;
        int containerId;
        // Size options exist only from API 16; older devices get the plain layout with the default
        // text size and no line4 visibility change.
        if (Build.VERSION.SDK_INT >= 16) {
            WidgetOptions metrics = new WidgetOptions(this.getOptions());
            int orientation = this.context.getResources().getConfiguration().orientation;
            boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
            // In portrait the height comes from maxHeight, otherwise from minHeight.
            int h = portrait ? metrics.maxHeight : metrics.minHeight;
            boolean isBold = getWidgetManager().boldFont;
            // A height of 151 or more selects the 145 layouts and the big temperature size.
            boolean is145 = h >= 151;
            if (is145) {
                textSize = DisplayUtil.getDimensionDp(this.context, R.dimen.inspector_widget_temperature_text_big_size);
            }
            layoutId = R.layout.inspector_widget_layout;
            if (isBold) layoutId = R.layout.inspector_widget_layout_bold;
            if (is145) {
                layoutId = R.layout.inspector_widget_layout_145;
                // Bold overrides plain and the 145 variant overrides the normal one; for example
                // h=160 with bold font gives inspector_widget_layout_145_bold.
                if (isBold) layoutId = R.layout.inspector_widget_layout_145_bold;
            }
            views = new RemoteViews(this.context.getPackageName(), layoutId);
            containerId = R.id.line4;
            // line4 needs 176 in the 145 layouts or 137 otherwise; h=160 hides it in a 145 layout,
            // while h=140 shows it in the normal layout.
            boolean visible = is145 ? h >= 176 : h >= 137;
            views.setViewVisibility(containerId, visible ? View.VISIBLE : View.GONE);
        } else {
            views = new RemoteViews(this.context.getPackageName(), R.layout.inspector_widget_layout);
        }
        applyBackground(views, R.id.widget_background);
        // Info is looked up by the resolved id; when none exists a warning is logged and null
        // makes updateWidget skip this update.
        String locationId = this.locationModel.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().getOrNull(locationId);
        if (info == null) {
            AppLog.warning("WidgetController.updateRemoteViews(), info is null, " + "locationId=" + locationId + ", skipped");
            return null;
        }

        MomentModel momentModel = this.locationModel.getMomentModel();
        MomentWeatherData weather = momentModel.weather;

        updateText(views, R.id.location_name, info.formatTitle());

        String temperatureText = WeatherFormatKt.temperature(weather, false, false);
        updateText(views, R.id.temperature, temperatureText);
        // The dp size is converted to pixels for the measurer, and the fitted pixel size is
        // converted back to dp for ViewHelper.setTextSize.
        int fontSizePx = DisplayUtil.dpToPx(this.context, textSize);
        ViewHelper.setTextSize(views, R.id.temperature, DisplayUtil.pxToDp(this.context, this.temperatureMeasurer.fitTextSize(temperatureText, fontSizePx)));
        updateWeatherIcon(views, R.id.weather_icon);
        String wind = WeatherFormatKt.windSpeed(weather);
        updateText(views, R.id.wind_speed, wind);

        // The wind variable is reused for the direction text.
        wind = WeatherFormatKt.windDirection(weather);
        updateText(views, R.id.wind_direction, wind);

        String desc = WeatherFormatKt.description(weather);
        updateText(views, R.id.description, desc);

        updatePressure(views, R.id.pressure);

        String feelsLike = WeatherFormatKt.feelsLike(weather);
        updateText(views, R.id.feels_like, feelsLike);

        String humidity = WeatherFormatKt.humidity(weather);
        updateText(views, R.id.humidity, humidity);

        String updateTime = WeatherFormatKt.summary(weather, false);
        updateText(views, R.id.update_time, updateTime);

        String dewPoint = WeatherFormatKt.dewPoint(weather);
        updateText(views, R.id.dew_point, dewPoint);

        updateText(views, R.id.sunrise, MomentModelUtil.formatSunrise(momentModel));
        updateText(views, R.id.sunset, MomentModelUtil.formatSunset(momentModel));
        WidgetInfo widgetInfo = getWidgetManager().findWidgetInfo(getWidgetId());
        // When no WidgetInfo is found, the buttons container keeps the layout's own visibility.
        if (widgetInfo != null) {
            views.setViewVisibility(R.id.buttons_container, widgetInfo.isButtonsVisible() ? View.VISIBLE : View.GONE);
        }

        updateControls(views);

        return views;
    }

    @Override
    protected void onDetach() {
        this.panelHelper.dispose();
        this.panelHelper = null;
        
        this.locationModel.getMomentModel().onChange.remove(this.modelListener);
        
        App.getInstance().getSelectionModel().onChange.remove(this.selectionListener);
        App.getInstance().removeLocationListener(this.locationListener);
    }

    @Override
    protected void onAttach() {
        // An update is requested first, so the widget is drawn even before any change event
        // arrives.
        requestUpdate();
        this.locationModel.getMomentModel().onChange.add(this.modelListener);
        App.getInstance().getSelectionModel().onChange.add(selectionListener);
        this.panelHelper.start();
    }

    @Override
    @SuppressLint({"NewApi", "InlinedApi"})
    protected void updateWidget() {
        RemoteViews views = createRemoteViews();
        if (views == null) return;

        PendingIntent clickIntent = createClickIntent();
        views.setOnClickPendingIntent(R.id.root, clickIntent);

        this.panelHelper.apply(views);

        // A new request code for each update keeps PendingIntent from matching an earlier
        // configuration intent and overwriting its extras under FLAG_UPDATE_CURRENT.
        int requestCode = ++WidgetController.requestCounter;
        Intent configurationIntent = createActivityIntent(InspectorWidgetConfigurationActivity.class);
        PendingIntent configurationPendingIntent = PendingIntent.getActivity(this.context, requestCode, configurationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_configuration, configurationPendingIntent);

        // finalizeViews runs on the fully built views just before they are pushed to the widget
        // host.
        finalizeViews(views);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
        appWidgetManager.updateAppWidget(getWidgetId(), views);
    }
}
