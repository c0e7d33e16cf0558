/*
 * Runs one widget from start to dispose. start selects the widget's location through WidgetModel,
 * which may finish later. Only when that selection finishes does it subscribe to the background
 * monitor, then call onAttach and then doStart. dispose undoes those steps and disposes the model.
 * A redraw goes requestUpdate → updateWidget → doUpdateRemoteViews → createView. createView asks
 * createRemoteViews for views, then fills the background, its click intent and the configuration
 * button, and the result goes to AppWidgetManager. The flags running, isPaused and isDisposed
 * decide whether an update happens at all. The static helpers build the intents that open the main
 * activity at a location.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.core.AppLog;
import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherFormatKt;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;
import yo.activity.MainActivityIntents;
import yo.app.R;
import yo.host.App;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.clock.info.ClockTextMeasurer;
import yo.widget.forecast.layout.DayStyle;

/**
 * Drives one home-screen widget: its model (WidgetModel), its start and stop, and the RemoteViews
 * pushed to the widget host. Subclasses fill the views either through createRemoteViews and
 * updateWidget (onAttach/onDetach) or through createView and doUpdateRemoteViews (doStart/doStop).
 */
public abstract class WidgetController {
    /** The one request counter of all widget PendingIntents. */
    public static int requestCounter;

    /**
     * WidgetProvider passes the application context here, and showLocation starts activities from
     * it.
     */
    public final Context context;
    /**
     * Set from outside. A paused widget is skipped by requestUpdate but not by updateIfEnabled,
     * and finalizeViews dims its button.
     */
    public boolean isPaused;
    /**
     * setFullMode changes it. It decides whether the configuration button shows and whether
     * canSwitchLocation can be true.
     */
    public boolean isInteractive = true;
    public boolean isInitialized;
    public boolean isDisposed;
    /**
     * Ticks every 1000 ms; nothing in this class starts it or listens to it.
     */
    public final Timer timer = new Timer(1000L);
    public final ClockTextMeasurer textMeasurer;
    protected final WidgetModel widgetModel;
    /**
     * The same WidgetModel object as widgetModel, under a second name.
     */
    protected final WidgetModel locationModel;
    /**
     * Put in front of every message that log writes, so each controller's lines can be told apart.
     */
    private final String logPrefix;
    /**
     * Set before the location is selected, so start has no effect while a selection is still
     * pending.
     */
    private boolean running;
    /**
     * Stays null until onCustomSizeChanged sets it.
     */
    private WidgetOptions customOptions;
    /**
     * On each state change it reads the monitor's current state and calls one hook. start adds
     * this same instance and dispose removes it, so it must stay a single field.
     */
    private final EventListener<Event> backgroundListener = e -> {
        if (App.getInstance().getBackgroundMonitor().isBackground()) onEnterBackground();
        else onEnterForeground();
    };

    /**
     * Builds the WidgetModel right away but selects nothing; the location only loads once start is
     * called.
     */
    public WidgetController(Context context, WidgetInfo info, String logPrefix) {
        this.context = context;
        this.logPrefix = logPrefix;
        textMeasurer = new ClockTextMeasurer(context);
        widgetModel = locationModel = new WidgetModel(info);
    }

    /** Selects the location (its info downloaded first if unknown), then attaches and draws. */
    public void start() {
        // A second start returns here, even if the first selection has not finished, because
        // running is set before the select.
        if (running || isDisposed) return;
        running = true;
        widgetModel.select(() -> {
            // The controller may have been disposed while the location info was downloading. In
            // that case nothing happens, so no listener is added to a dead controller.
            if (isDisposed) return;
            // The listener is added only once the location is selected, so the background hooks
            // never fire before onAttach.
            App.getInstance().getBackgroundMonitor().stateChange.add(backgroundListener);
            onAttach();
            doStart();
        });
    }

    public void dispose() {
        if (isDisposed) return;
        // Removing the listener and calling onDetach and doStop happen only if start ran and the
        // location has an id. A controller disposed before its location got an id only disposes
        // its model.
        if (running && widgetModel.getLocation().getId() != null) {
            App.getInstance().getBackgroundMonitor().stateChange.remove(backgroundListener);
            onDetach();
            doStop();
        }
        running = false;
        isDisposed = true;
        // Always reached once, because of the isDisposed guard. It releases the listener, the
        // moment model and the location.
        widgetModel.dispose();
    }

    public WidgetModel getModel() {
        return widgetModel;
    }

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return context.getApplicationContext();
    }

    public int getWidgetId() {
        return widgetModel.getWidgetInfo().id;
    }

    /**
     * Increments the counter shared by every controller before returning it. The first call in a
     * process gives 1, and each call gives a new value until the int wraps.
     */
    public int getRequestCode() {
        return ++requestCounter;
    }

    public WidgetManager getWidgetManager() {
        // The same widget list that WidgetProvider reads and adds to.
        return App.getInstance().getModel().getWidgets();
    }

    public WidgetManager getRegistry() {
        return getWidgetManager();
    }

    public Bundle getOptionsBundle() {
        // The launcher's options for this widget id. WidgetOptions(Bundle) reads the size range
        // from such a bundle.
        return AppWidgetManager.getInstance(context).getAppWidgetOptions(getWidgetId());
    }

    public Bundle getOptions() {
        return getOptionsBundle();
    }

    public WidgetOptions getCustomOptions() {
        return customOptions;
    }

    public Appearance getAppearance() {
        // Looks the info up in the manager again instead of using the model's copy. If there is no
        // info, or its params have no fontType, fontType is 1.
        WidgetInfo info = getWidgetManager().findWidgetInfo(getWidgetId());
        return new Appearance(info == null ? 1 : info.getParams().optInt("fontType", 1));
    }

    public void log(String tag, String format, Object... args) {
        AppLog.logFormat(tag, logPrefix + ": " + format, args);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        // requestUpdate draws only when the controller is started, not paused and not disposed.
        return running && !isPaused && !isDisposed;
    }

    public void setFullMode(boolean isFull) {
        // Takes effect only at the next redraw, through updateControls and canSwitchLocation.
        isInteractive = isFull;
    }

    public void onOptionsChanged(Bundle options) {
        log("WidgetController", "onOptionsChanged: %s", options);
    }

    public void onCustomSizeChanged(WidgetOptions options) {
        // Only stores the options; no redraw happens here.
        customOptions = options;
    }

    /** An intent the widget's provider received for this widget. */
    public void onReceive(Intent intent) {
        // WidgetProvider calls this for intents that carry this widget's id. By default the intent
        // is only logged.
        onIntentReceived(intent);
    }

    public void onIntentReceived(Intent intent) {
        log("WidgetController", "onIntentReceived: %s", intent);
    }

    public boolean canSwitchLocation() {
        // False before the location is selected, because its id is null until then.
        return isInteractive && widgetModel.getLocation().getId() != null;
    }

    /** Opens the main activity at the widget's location. */
    public void handleLocationSwitch() {
        // Date and time stay null, so the activity receives only the location id.
        showLocation(context, widgetModel.getLocation().getId(), null, null);
    }

    public void handleLocationSelect() {
        handleLocationSwitch();
    }

    public void invalidate() {
        requestUpdate();
    }

    public void requestUpdate() {
        // The path WidgetProvider.onUpdate uses. It does nothing while paused, before start and
        // after dispose.
        if (isActive()) updateWidget();
    }

    public void updateIfEnabled() {
        // Unlike requestUpdate, this ignores isPaused, but it needs the location to have an id.
        if (running && !isDisposed && widgetModel.getLocation().getId() != null) updateWidget();
    }

    protected void updateWidget() {
        doUpdateRemoteViews();
    }

    protected void doUpdateRemoteViews() {
        RemoteViews views = createView();
        // createRemoteViews returns null in this class, so a subclass that does not override it
        // never pushes views.
        if (views == null) return;
        // Replaces the widget's whole view tree with these views.
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
    }

    public RemoteViews createView() {
        RemoteViews views = createRemoteViews();
        // setupViews runs only on views that exist: background and click intent first, then the
        // controls.
        if (views != null) setupViews(views);
        return views;
    }

    public RemoteViews createRemoteViews() {
        return null;
    }

    public void setupViews(RemoteViews views) {
        setupCommonViews(views);
        setupControls(views);
    }

    protected void setupCommonViews(RemoteViews views) {
        applyBackground(views, R.id.widget_background);
        // Tapping the background opens the main activity at the stored locationId (for example
        // "#home"), not at the resolved id.
        views.setOnClickPendingIntent(R.id.widget_background, createClickIntent());
    }

    protected void setupControls(RemoteViews views) {
        updateControls(views);
    }

    protected void onAttach() {
    }

    protected void onDetach() {
    }

    protected void doStart() {
    }

    protected void doStop() {
    }

    protected void onEnterBackground() {
    }

    protected void onEnterForeground() {
    }

    protected DayStyle getStyle() {
        // Built anew on every call from the manager and the info, so a change to the info's params
        // shows at the next redraw.
        return DayStyle.create(getWidgetManager(), widgetModel.getWidgetInfo());
    }

    protected void applyBackground(RemoteViews views, int viewId) {
        DayStyle style = getStyle();
        // Alpha goes in the top byte and the colour's RGB below it. Alpha 0.5 gives (int) 127.5 =
        // 127 = 0x7F, so colour 0x336699 becomes 0x7F336699. Any alpha byte already in style.color
        // is dropped by the mask.
        views.setInt(viewId, "setBackgroundColor", ((int) (style.alpha * 255) << 24) | (style.color & 0xffffff));
    }

    protected void applyTextColor(RemoteViews views, int viewId) {
        views.setTextColor(viewId, getStyle().textColor);
    }

    protected void updateText(RemoteViews views, int viewId, CharSequence text) {
        views.setTextViewText(viewId, text);
        // The colour is applied after the text each time, and getStyle is built again for each
        // call.
        applyTextColor(views, viewId);
    }

    protected void updateWeatherIcon(RemoteViews views, int viewId) {
        MomentModel model = widgetModel.getMomentModel();
        MomentWeatherData weather = model.weather;
        // Unavailable or expired weather hides the icon. INVISIBLE keeps its space, so the rest of
        // the layout does not move.
        boolean visible = weather.available && !weather.isExpired();
        views.setViewVisibility(viewId, visible ? View.VISIBLE : View.INVISIBLE);
        if (!visible) return;
        String style = getStyle().iconStyle;
        // The picker's result, chosen for day or night, is added to the style's default icon
        // value.
        int icon = IconStyler.getDefaultIcon(style) + new WeatherIconPicker().pickForDayTime(weather, model.isNight());
        IconStyler.applyIconStyle(views, viewId, style, icon);
    }

    protected void updatePressure(RemoteViews views, int viewId) {
        updateText(views, viewId, WeatherFormatKt.pressure(widgetModel.getMomentModel().weather));
    }

    protected void updateControls(RemoteViews views) {
        // GONE also frees the button's space when the widget is not interactive.
        views.setViewVisibility(R.id.btn_configuration, isInteractive ? View.VISIBLE : View.GONE);
    }

    /** Dims the controls while the widget is paused. */
    protected void finalizeViews(RemoteViews views) {
        views.setFloat(R.id.btn_configuration, "setAlpha", isPaused ? 0.2f : 1f);
    }

    protected PendingIntent createClickIntent() {
        // The stored locationId goes in unchanged, with the widget's kind used in the request
        // code.
        return createLocationIntent(context, getWidgetId(), widgetModel.getWidgetInfo().locationId, widgetModel.getWidgetInfo().kind);
    }

    /** An intent to one of the widget's activities (its configuration), for this widget. */
    protected Intent createActivityIntent(Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // The configure action and the widget id extra are what an app widget configuration
        // activity reads.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
        return intent;
    }

    protected Intent createIntent(Class<?> activityClass) {
        return createActivityIntent(activityClass);
    }

    /** Opens the main activity with action "open" at the location, with the widget id. */
    public static PendingIntent createLocationIntent(Context context, int widgetId, String locationId, int kind) {
        Intent intent = MainActivityIntents.create(context).setAction("open");
        intent.putExtra("locationId", locationId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Android treats intents that differ only in their extras as the same PendingIntent, so
        // the request code keeps widgets apart: kind 1 and widget 42 give 100042.
        // FLAG_UPDATE_CURRENT puts the newest extras into an existing intent with that code.
        // FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(context, kind * 100000 + widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent createPendingIntent(Context context, int widgetId, String locationId, int kind) {
        return createLocationIntent(context, widgetId, locationId, kind);
    }

    public static void showLocation(Context context, String locationId, String date, String time) {
        Intent intent = MainActivityIntents.create(context).setAction("open");
        intent.putExtra("locationId", locationId);
        // A null date or time is left out, so the activity sees no such extra.
        if (date != null) intent.putExtra("date", date);
        if (time != null) intent.putExtra("time", time);
        // NEW_TASK is needed because the context here may be the application context rather than
        // an activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** How the widget's text looks: fontType 1 sizes the temperature to the widget. */
    public static class Appearance {
        /**
         * getAppearance builds a new Appearance each time, so changing this TextStyle alters
         * nothing that is stored.
         */
        private final TextStyle textStyle = new TextStyle();

        /**
         * Package-private, so only code in this package can create one.
         */
        Appearance(int fontType) {
            textStyle.fontType = fontType;
        }

        public TextStyle getTextStyle() {
            return textStyle;
        }
    }

    public static class TextStyle {
        public int fontType;
    }
}
