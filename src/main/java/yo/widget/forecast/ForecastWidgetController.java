/*
 * Runs one home-screen forecast widget: builds a ForecastView sized from the widget options, gives
 * it click intent factories, and pushes its RemoteViews to AppWidgetManager. Size flows from the
 * options bundle or custom options through adjustWidgetSize, then from dp to px, then to
 * forecastView.setSize. Portrait uses minWidth and maxHeight, landscape uses maxWidth and
 * minHeight. doStart subscribes to location, moment, weather-load and remote-config events and
 * sets up forecast auto-update, and doStop removes all of these and disposes the view, so the two
 * must be paired. Redraws go through updateIfEnabled or doUpdateRemoteViews, which rebuilds the
 * views via createView.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import yo.host.App;
import app.core.AppLog;
import lib.core.android.util.IconStyles;
import app.core.platform.device.IntentLauncher;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeUtils;
import lib.android.DeviceInfo;

import yo.activity.MainActivityIntents;
import yo.app.R;
import yo.host.WeatherLoadEvent;
import yo.host.config.RemoteConfig;
import yo.host.weather.WidgetWeatherController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherUpdater;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetOptions;
import yo.widget.WidgetManager;
import yo.widget.forecast.layout.DayStyle;
import yo.widget.forecast.layout.ForecastView;

public class ForecastWidgetController extends WidgetController implements ForecastViewListener {

    private static final String TAG = "ForecastWidgetController";

    /**
     * Registered in adjustWidgetSize and removed in doStop. It recomputes the size and requests a
     * redraw only above API 15, where option-based sizing is used.
     */
    private App.OrientationListener orientationListener = isPortrait -> {
		log(TAG, "onOrientationChanged: isPortrait=%b", isPortrait);
		if (Build.VERSION.SDK_INT > 15) {
			updateLayoutSize();
			requestUpdate();
		}
	};

    private ForecastView forecastView;
    private WidgetOptions widgetOptions;
    /**
     * Runs only when the location was switched. Cached weather for the new location is reloaded
     * unless in test mode or when IntentLauncher is disabled.
     */
    private EventListener<Event> locationListener = ev -> {
		LocationDelta deltas = (LocationDelta) ((DeltaEvent)ev).delta;
		if (deltas.switched && !AppLog.isTestMode && IntentLauncher.isEnabled) {
			Location location = widgetModel.getLocation();
			App.getInstance().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
		}
	};
    
    /**
     * Weather loads arrive for every widget, so anything not matching this widget's location id
     * (compared ignoring case) is dropped.
     */
    private EventListener<Event> weatherListener = new EventListener<Event>() {
		@Override
        public void onEvent(Event event) {
            WeatherLoadEvent e = (WeatherLoadEvent)event;
			if (!e.locationId.equalsIgnoreCase(widgetModel.getLocation().getId())) {
				return;
			}
			forecastView.onWeatherLoad(e);
		}
	};

    /**
     * Keeps the forecast's auto-update flag in step with remote config whenever the config
     * changes.
     */
    private EventListener<Event> autoUpdateListener = e -> {
		boolean enabled = App.getInstance().getRemoteConfig().isAutoUpdateEnabled();
		ForecastWeather forecast = widgetModel.getLocation().weather.forecast;
			forecast.setAutoUpdate(enabled);
	};

    /**
     * Ignored while paused. Otherwise only whole, weather, day or location changes cause a redraw.
     */
    private EventListener<Event> momentListener = e -> {
		if (isPaused) {
			return;
		}
		MomentModelDelta delta = (MomentModelDelta)((DeltaEvent)e).delta;
		if (delta.all || delta.weather || delta.day || delta.location != null) {
			updateIfEnabled();
		}
	};

	public ForecastWidgetController(Context context, WidgetInfo widgetInfo) {
		super(context, widgetInfo, "ForecastWidgetController");

		// Day-cell clicks: intent carries the widget id, the location id and the formatted date of
		// the tapped day.
		ClickIntentFactory clickIntentFactory = (item, open, info, day) -> {
			Intent intent = createClickIntent(open, item);
			putMomentExtras(intent, day);
			return createPendingIntent(intent, open, getRequestCode());
		};

		// Highlight clicks carry no item id (-1) and use location extras instead of moment extras.
		ForecastHighlighter highlighter = (slotIndex, open, info, day) -> {
			Intent intent = createClickIntent(open, -1);
			putLocationExtras(intent, info, day);
			return createPendingIntent(intent, open, getRequestCode());
		};

		boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int widthPixels;
        int heightPixels;
		// On API 15 and below, without custom options, a fixed size of 110dp high by 320dp wide
		// (640dp on tablets) is used. Options are used in place of measuring the widget.
		if (Build.VERSION.SDK_INT <= 15 && getCustomOptions() == null) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) App.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			boolean isTablet = DeviceInfo.isTablet;
			int width = isTablet ? 640 : 320;
			int height = 110;
			widgetOptions = new WidgetOptions(width, height, width, height);
			widthPixels = IconStyles.dpToPx(this.context, width);
			heightPixels = IconStyles.dpToPx(this.context, height);
		} else {
			WidgetOptions options;
			// Bundle options are stored unadjusted in widgetOptions, so later resizes adjust them
			// again. Custom options are used as they are.
			if (getCustomOptions() == null) {
				widgetOptions = new WidgetOptions(getOptionsBundle());
				options = adjustWidgetSize(widgetOptions);
			} else {
				options = getCustomOptions();
			}
			widthPixels = IconStyles.dpToPx(this.context, isPortrait ? options.minWidth : options.maxWidth);
			heightPixels = IconStyles.dpToPx(this.context, isPortrait ? options.maxHeight : options.minHeight);
			AppLog.log("init: ForecastWidgetController() isPortrait=" + isPortrait);
		}
		WidgetManager widgetManager = getRegistry();
		forecastView = new ForecastView(widgetModel.getMomentModel());
		forecastView.setDayStyle(DayStyle.create(widgetManager, widgetInfo));
		forecastView.setSize(widthPixels, heightPixels, isPortrait);
		forecastView.setClickIntentFactory(clickIntentFactory);
		forecastView.setHighlighter(highlighter);
		forecastView.setListener(this);
		// The view can ask for a redraw itself, for example after its own state changes.
		forecastView.onUpdateRequest.add((EventListener<Event>) (e) -> {
			doUpdateRemoteViews();
		});
        WidgetInfo registeredInfo = widgetManager.findWidget(getWidgetId());
		if (registeredInfo != null) {
			forecastView.setParams(registeredInfo.getParams());
		}
		// Set last, after the view is fully wired.
		isInitialized = true;
	}

    private void putMomentExtras(Intent intent, long day) {
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetModel.getWidgetInfo().id);
		intent.putExtra("locationId", widgetModel.getLocation().getId());
		intent.putExtra("date", TimeUtils.formatDate(day));
	}

    /**
     * FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras. The request
     * code keeps different items apart.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean shouldStartActivity, int requestCode) {
		if (shouldStartActivity) {
			return PendingIntent.getActivity(getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			return PendingIntent.getBroadcast(getAppContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
	}

    /**
     * open starts the main activity with action "open". Otherwise the intent is a broadcast to
     * ForecastWidgetProvider with the update action and the clicked item id.
     */
    private Intent createClickIntent(boolean open, int itemId) {
		Intent intent;
		if (open) {
			intent = MainActivityIntents.create(context);
			intent.setAction("open");
		} else {
			intent = new Intent(getAppContext(), ForecastWidgetProvider.class);
			intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
			intent.putExtra("extra_item_id", itemId);
		}
		return intent;
	}

    /**
     * Custom options win over the stored ones. The widget is redrawn only when setSize reports a
     * change and the controller is active.
     */
    private void updateLayoutSize() {
		WidgetOptions options = getCustomOptions();
		if (options == null) {
			options = adjustWidgetSize(widgetOptions);
		}
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int width = IconStyles.dpToPx(context, isPortrait ? options.minWidth : options.maxWidth);
		int height = IconStyles.dpToPx(context, isPortrait ? options.maxHeight : options.minHeight);

		forecastView.setDayStyle(DayStyle.create(getRegistry(), getRegistry().findWidget(getWidgetId())));
		boolean changed = forecastView.setSize(width, height, isPortrait);
		if (changed && isActive()) {
			doUpdateRemoteViews();
		}
	}

    @Override
	public void onOptionsChanged(Bundle options) {
		super.onOptionsChanged(options);
		// Stored so a later orientation change recomputes from the newest options.
		widgetOptions = new WidgetOptions(options);
		updateLayoutSize();
	}

    @Override
	public void onReceive(Intent intent) {
		// Intents that arrive before the model exists or while the controller is not running are
		// dropped.
		if (widgetModel == null) {
			return;
		}
		log(TAG, "onReceive: widgetId=%d, intent=%s", this.widgetModel.getWidgetInfo().id, intent);
		if (!isRunning()) {
			return;
		}
		forecastView.handleIntent(intent);
	}

    @Override
	public void onCustomSizeChanged(WidgetOptions options) {
		super.onCustomSizeChanged(options);
		updateLayoutSize();
	}

    @Override
	public void setFullMode(boolean isFull) {
		super.setFullMode(isFull);
		forecastView.setFullMode(isFull);
	}

    @Override
	public void setupViews(RemoteViews views) {
		setupCommonViews(views);
		if (!isInteractive) {
			return;
		}
		setupControls(views);
		// Pre-incrementing the shared counter gives each configuration PendingIntent its own
		// request code.
		int requestCode = ++WidgetController.requestCounter;
		Intent intent = createIntent(ForecastWidgetConfigurationActivity.class);
		views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

    /**
     * Treats a minWidth that is non-positive or wider than the display's shorter side as
     * unreliable. In portrait, such a width is replaced by the screen width minus one forecast
     * cell, in dp. For example, (1080px - 120px) / density 3 gives 320dp. Zero max width and zero
     * heights get defaults. Finally, portrait copies the incoming maxHeight into minHeight.
     */
    private WidgetOptions adjustWidgetSize(WidgetOptions options) {
		log(TAG, "checkProblemWidgetSize: %s", options);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int minWidthPx = IconStyles.dpToPx(context, options.minWidth);
		int minWindowSize = Math.min(dm.widthPixels, dm.heightPixels);
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean isSuspiciousDevice = minWidthPx > minWindowSize || minWidthPx <= 0;
		WidgetOptions result = options.clone();
		// Each call that adjusts options also subscribes the orientation listener.
		App.getInstance().addOrientationListener(orientationListener);
		log(TAG, "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
		if (isSuspiciousDevice && isPortrait) {
			int cellWidthPx = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			int customMinWidth = (int)((dm.widthPixels - cellWidthPx)/dm.density);
			result.minWidth = customMinWidth;
			if (result.maxWidth == 0) {
				result.maxWidth = customMinWidth;
			}
			if (result.minHeight == 0) {
				result.minHeight = 124;
			}
			if (result.maxHeight == 0) {
				result.maxHeight = result.minHeight;
			}
			log(TAG, "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", dm.widthPixels, dm.heightPixels, dm.density, customMinWidth);
		}
		AppLog.log("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + options.minWidth + ", maxWidth=" + options.maxWidth + ", minHeight=" + options.minHeight + ", maxHeight=" + options.maxHeight + ", display.width=" + dm.widthPixels + ", display.height=" + dm.heightPixels);
		if (isPortrait) {
			result.minHeight = options.maxHeight;
		}
		log(TAG, "checkProblemWidgetSize: using %s", result);
		return result;
	}

    @Override
	public RemoteViews createView() {
		// Returns null when disposed or, for interactive widgets, when no weather controller
		// exists. doUpdateRemoteViews then skips the update.
		if (isDisposed) {
			return null;
		}
		WidgetInfo widgetInfo = this.widgetModel.getWidgetInfo();
		int selectedDay;
		// Non-interactive widgets always show the first day.
		if (isInteractive) {
			WidgetWeatherController weatherController = App.getInstance().getWidgetWeatherController();
			if (weatherController == null) {
				return null;
			}
			selectedDay = weatherController.getSelectedDay(widgetInfo.id);
		} else {
			selectedDay = 0;
		}
		log(TAG, "createView: id=%d, selectedDay=%d", widgetInfo.id, selectedDay);
		WidgetManager widgetManager = getRegistry();
		forecastView.setSelectedDay(selectedDay);
		forecastView.setDayStyle(DayStyle.create(widgetManager, widgetInfo));
		forecastView.setPaused(isPaused);
		// Params of the registered widget are reapplied on every build so setting changes show up.
		WidgetInfo registeredInfo = widgetManager.findWidget(getWidgetId());
		if (registeredInfo != null) {
			forecastView.setParams(registeredInfo.getParams());
		}
		return forecastView.createRemoteViews();
	}

    @Override
	protected void doUpdateRemoteViews() {
		log(TAG, "doUpdateRemoteViews");
		RemoteViews views = createView();
		if (views == null) {
			return;
		}
		AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), views);
	}

    @Override
	protected void doStop() {
		// Every subscription made in doStart is undone here before the view is disposed.
		Location location = widgetModel.getLocation();
		if (location.onChange.has(locationListener)) {
			location.onChange.remove(locationListener);
		}
		widgetModel.getMomentModel().onChange.removeIfPresent(momentListener);
		App.getInstance().getWidgetWeatherController().onWeatherLoad.removeIfPresent(weatherListener);
		App.getInstance().removeOrientationListener(orientationListener);
		timer.stop();
		App.getInstance().getRemoteConfig().onChange.removeIfPresent(autoUpdateListener);
		forecastView.dispose();
	}
	
	@Override
	protected void doStart() {
		Location location = widgetModel.getLocation();
		// A widget without a location id cannot match weather events or build extras, so start
		// fails fast.
		if (location.getId() == null) {
			throw new IllegalStateException("location.getId() is null");
		}
		LocationWeather weather = location.weather;
		location.onChange.add(locationListener);
		RemoteConfig settings = App.getInstance().getRemoteConfig();
		if (!AppLog.isTestMode) {
			if (IntentLauncher.isEnabled) {
				App.getInstance().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
			}
			ForecastWeather weatherForecast = weather.forecast;
			WeatherUpdater updater = weatherForecast.getAutoUpdater();
			// Forecast updates for the widget run as background work with the long retry
			// intervals.
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			weatherForecast.setAutoUpdate(settings.isAutoUpdateEnabled());
		}
		settings.onChange.add(autoUpdateListener);
		// The first redraw happens before the moment listener is added, so that listener only sees
		// later changes.
		updateIfEnabled();
		widgetModel.getMomentModel().onChange.add(momentListener);
		App.getInstance().getWidgetWeatherController().onWeatherLoad.add(weatherListener);
		forecastView.start();
	}

    @Override
    protected void onEnterBackground() {
		RemoteConfig settings = App.getInstance().getRemoteConfig();
		ForecastWeather weatherForecast = widgetModel.getLocation().weather.forecast;
		// For limited providers, background downloads are delayed by the remote-config value
		// "limit_background_weather_delay_ms".
		if (settings.isLimitedProvider(weatherForecast.getLastResponseProviderId())) {
			long providerDelay = settings.getLong("limit_background_weather_delay_ms");
			weatherForecast.setDownloadDelay(providerDelay);
		}
	}

    @Override
    protected void onEnterForeground() {
		RemoteConfig settings = App.getInstance().getRemoteConfig();
		ForecastWeather weatherForecast = widgetModel.getLocation().weather.forecast;
		// The delay is cleared in the foreground, and a limited provider's forecast is loaded
		// again right away.
		weatherForecast.setDownloadDelay(0L);
		if (settings.isLimitedProvider(weatherForecast.getLastResponseProviderId())) {
			weatherForecast.loadWeather(false);
		}
	}

    public void requestUpdate() {
		if (isPaused) {
			return;
		}
		updateIfEnabled();
	}

    /**
     * The location id comes from the widget model, not from info. "time" is added only when day is
     * non-zero.
     */
    protected void putLocationExtras(Intent intent, LocationInfo info, long day) {
		info.getId();
		intent.putExtra("locationId", widgetModel.getLocation().getId());
		if (day != 0L) {
			intent.putExtra("time", TimeUtils.formatTime(day));
		}
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetModel.getWidgetInfo().id);
	}

    public void onRefresh() {

	}
}
