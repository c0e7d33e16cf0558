/*
 * Abstract base for small widgets that show a location title, temperature and weather icon.
 * Subclasses supply getLayoutId and must call setViewIds before any update, because
 * createRemoteViews and updateWidget read those ids without a null check. Size options set
 * maxTextWidth, which limits the temperature text only when the text style's font type is 1.
 * onAttach requests an update and listens to moment-model and selection changes; onDetach removes
 * both listeners.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import app.core.AppLog;
import core.android.platform.display.DisplayUtil;

import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherFormatKt;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.host.App;
import yo.host.selection.SelectionModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.small.text.TextSizeCalculator;
import yo.widget.views.ViewHelper;

abstract public class SmallWidgetController extends WidgetController {
    /**
     * Attached to the moment model's onChange, not to a location source.
     */
    private EventListener<Event> locationListener = event -> requestUpdate();
    private EventListener<Event> selectionListener = event -> requestUpdate();
    private ViewIds viewIds;
    /**
     * Width in pixels from the current size options; it stays 0 when options were never applied.
     */
    private int maxTextWidth;

    public SmallWidgetController(Context context, WidgetInfo info, String logPrefix) {
        super(context, info, logPrefix);
        // Size options exist only from API 16; on older devices maxTextWidth stays 0.
        if (Build.VERSION.SDK_INT >= 16) {
            applyOptions(getOptions());
        }
    }

    @Override
    public void onOptionsChanged(Bundle options) {
        super.onOptionsChanged(options);
        // The width is recomputed before the update, so the redraw uses the new size.
        applyOptions(options);
        requestUpdate();
    }

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);

        if (this.locationModel == null) {
            return;
        }

        if (!canSwitchLocation()) {
            return;
        }

        Bundle extras = intent.getExtras();
        // Assumes the intent has extras; only the presence of the id is checked before the base
        // class handles the selection.
        String id = extras.getString("locationId");
        if (id == null) {
            // no location to select
            return;
        }
        handleLocationSelect();
    }

    public ViewIds getViewIds() {
        return this.viewIds;
    }

    @NonNull
    @LayoutRes
    abstract protected int getLayoutId();

    @Override
    public RemoteViews createRemoteViews() {
        // A missing LocationInfo for the resolved id logs a warning and returns null, and
        // updateWidget then skips the push.
        String locationId = this.locationModel.getLocation().getResolvedId();
        LocationInfo info = LocationInfoCollection.geti().getOrNull(locationId);
        if (info == null) {
            AppLog.warning("WidgetController.updateRemoteViews(), info is null, " + "locationId=" + locationId + ", skipped");
            return null;
        }

        MomentModel momentModel = this.locationModel.getMomentModel();
        MomentWeatherData weather = momentModel.weather;

        boolean debugLog = AppLog.debugEnabled;
        // The title string is built only when debug logging is on.
        if (debugLog) {
            AppLog.log("WidgetController.updateRemoteViews(), location name=" + info.formatTitleWithSubtitle());
        }

        RemoteViews views = new RemoteViews(this.context.getPackageName(), getLayoutId());
        applyBackground(views, this.viewIds.background);

        views.setTextViewText(this.viewIds.title, info.formatTitle());
        applyTextColor(views, this.viewIds.title);

        String temperatureText = WeatherFormatKt.temperature(weather, false, false);
        views.setTextViewText(this.viewIds.temperature, temperatureText);

        int fontType = getAppearance().getTextStyle().fontType;
        boolean clockWidget = fontType == 1;
        // Only font type 1 resizes the temperature to maxTextWidth; other types keep the layout's
        // size.
        if (clockWidget) {
            TextSizeCalculator sizeCalculator = new TextSizeCalculator();
            sizeCalculator.text = temperatureText;
            sizeCalculator.maxWidth = this.maxTextWidth;
            sizeCalculator.calculate();
            ViewHelper.setTextSize(views, this.viewIds.temperature, sizeCalculator.getTextSize());
        }

        applyTextColor(views, this.viewIds.temperature);

        updateWeatherIcon(views, this.viewIds.icon);
        return views;
    }

    /**
     * Resource ids inside the subclass layout that this class fills in; animated is not read here.
     */
    protected class ViewIds {
        public int icon;
        public int background;
        public int title;
        public int temperature;
        public boolean animated;
    }

    public void setViewIds(ViewIds viewIds) {
        this.viewIds = viewIds;
    }

    protected void applyOptions(@NonNull Bundle options) {
        WidgetOptions metrics = new WidgetOptions(options);
        Configuration configuration = this.context.getResources().getConfiguration();
        // Portrait takes minWidth and landscape maxWidth, converted from dp to pixels; for example
        // minWidth 110 at density 2 gives 220.
        boolean portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        maxTextWidth = DisplayUtil.dpToPx(this.context, portrait ? metrics.minWidth : metrics.maxWidth);
    }

    @Override
    protected void onDetach() {
        this.locationModel.getMomentModel().onChange.remove(this.locationListener);
        App.getInstance().getSelectionModel().onChange.remove(this.selectionListener);
    }

    @Override
    protected void onAttach() {
        requestUpdate();
        this.locationModel.getMomentModel().onChange.add(this.locationListener);
        App.getInstance().getSelectionModel().onChange.add(this.selectionListener);
    }

    @Override
    protected void updateWidget() {
        SelectionModel selectionModel = App.getInstance().getSelectionModel();
        // Without a selection model the update is skipped entirely.
        if (selectionModel == null) {
            return;
        }

        RemoteViews views = createRemoteViews();
        if (views == null) return;

        PendingIntent clickIntent = createClickIntent();
        // The click intent is bound to the background view id supplied by the subclass.
        views.setOnClickPendingIntent(this.viewIds.background, clickIntent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
        appWidgetManager.updateAppWidget(getWidgetId(), views);
    }
}
