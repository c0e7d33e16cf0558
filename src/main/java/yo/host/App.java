/*
 * Holds the single process-wide host object that every screen and service reaches through
 * App.get() and its aliases. create must run first; it replaces any earlier instance, and get
 * throws until then. The host config is set later by setConfig, so the location, selection and
 * download calls need it set before use. Work that needs the loaded model is queued through
 * onRuntimeReady on the main thread and flushed by setModelLoaded(true). Many getters build their
 * object on first call and return it afterwards, and several names point to the same thread
 * controller or config.
 */
package yo.host;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.Threads;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import yo.host.config.RemoteConfig;
import yo.host.core.AppConfig;
import yo.host.core.Monetization;
import yo.host.job.JobsController;
import yo.host.migration.MigrationLoadTask;
import yo.host.services.ServiceManager;
import yo.host.settings.NotificationOptions;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The app singleton: created once by the Application and reached as App.get(), geti() or
 * getInstance() (and as Host). It holds the host model (AppConfig), the settings the platform
 * keeps and the host's services.
 */
public class App {
    private static App instance;

    /**
     * Every thread field in this class (threadController, activityHost, uiController, controller
     * and uiThread) refers to this one controller.
     */
    public final ThreadController mainThread = Threads.getMpThreadController();
    public final ThreadController threadController = mainThread;
    public final MigrationLoadTask migrationTask = new MigrationLoadTask();
    public final Statistics statistics = new Statistics();
    public final Signal<Event> onOngoingNotificationSwitch = new Signal<>();
    public final Signal<Event> onWallpaperInstalledSwitch = new Signal<>();

    private final Context context;
    private final ServiceManager serviceManager;
    private final RemoteConfig remoteConfig = new RemoteConfig();
    private final Monetization monetization = new Monetization();
    private final BackgroundMonitor backgroundMonitor;
    private AppConfig config;
    private JobsController jobsController;
    private boolean modelLoaded;

    protected App(Context context) {
        this.context = context;
        this.serviceManager = new ServiceManager(context);
        this.backgroundMonitor = new BackgroundMonitor(context);
    }

    public static App create(Context context) {
        // A second call replaces the instance; anything holding the old one keeps it.
        instance = new App(context);
        return instance;
    }

    public static App get() {
        // Throws until create has run, so nothing may reach the host before that.
        if (instance == null) throw new IllegalStateException("App is not created yet");
        return instance;
    }

    public static App geti() {
        return get();
    }

    public static App getInstance() {
        return get();
    }

    public Context getContext() {
        return context;
    }

    public AssetManager getAssetManager() {
        return context.getAssets();
    }

    /** The platform's own key-value settings, beside options.json. */
    public SharedPreferences getPreferences() {
        // A private preferences file named options, looked up from the context on each call.
        return context.getSharedPreferences("options", Context.MODE_PRIVATE);
    }

    public AppConfig getConfig() {
        return config;
    }

    public void setConfig(AppConfig value) {
        config = value;
    }

    /** The host model: the same object as getConfig(). */
    public AppConfig getModel() {
        return config;
    }

    public LocationManager getLocationController() {
        // Throws a NullPointerException while config is unset.
        return config.getLocationManager();
    }

    public boolean isModelLoaded() {
        return modelLoaded;
    }

    public void setModelLoaded(boolean value) {
        modelLoaded = value;
        // Only a true value flushes: the queued callbacks run in the order they were added, on the
        // caller's thread, and the list is then emptied. Call this on the main thread, where
        // onRuntimeReady adds to that list.
        if (value) runtimeReadyCallbacks.forEach(Function0::invoke);
        if (value) runtimeReadyCallbacks.clear();
    }

    public JobsController getJobsController() {
        // Made on first call and kept.
        if (jobsController == null) jobsController = new JobsController();
        return jobsController;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public BackgroundMonitor getBackgroundMonitor() {
        return backgroundMonitor;
    }

    public Monetization getMonetization() {
        return monetization;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public boolean isOngoingNotificationEnabled() {
        // Reads the notification setting on each call rather than keeping a copy.
        return NotificationOptions.isNotificationsEnabled();
    }

    /** Whether the app's live wallpaper is the one the device shows. */
    public boolean isWallpaperInstalled() {
        try {
            // getWallpaperInfo gives null while a static wallpaper is showing, so only a live
            // wallpaper from this package counts.
            android.app.WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
            return info != null && context.getPackageName().equals(info.getPackageName());
        } catch (NoClassDefFoundError e) {
            // a platform without live wallpapers
            return false;
        }
    }

    /** The server says a location's info changed: its info is downloaded again. */
    public void notifyDigestChange(String locationId, String reason) {
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        // The request is marked forced, and the reason goes along as clientItem.
        request.isForceUpdate = true;
        request.clientItem = reason;
        // Needs config set, because the task is given its location manager; the download starts at
        // once.
        new LocationInfoDownloadTask(request, config.getLocationManager()).start();
    }

    public void runLater(Runnable r) {
        // Both hand their work to the main thread controller's post.
        mainThread.post(r);
    }

    public void callLater(Function0<Unit> f) {
        mainThread.post(f);
    }

    // widgets
    /** Events the clock widgets redraw on. */
    public final Signal<Event> eventBus = new Signal<>();
    private final java.util.List<LocationListener> locationListeners = new java.util.ArrayList<>();
    private final java.util.List<OrientationListener> orientationListeners = new java.util.ArrayList<>();
    private final rs.lib.mp.event.EventListener<Event> locationManagerListener = e -> {
        // Iterates a copy, so a listener may add or remove listeners while the event is being
        // passed on.
        for (LocationListener l : new java.util.ArrayList<>(locationListeners)) l.onLocationChange(e);
    };
    private yo.host.selection.SelectionModel selectionModel;
    private final yo.host.weather.WidgetWeatherController widgetWeatherController = new yo.host.weather.WidgetWeatherController();

    public interface LocationListener {
        void onLocationChange(Event e);
    }

    public interface OrientationListener {
        void onOrientationChange(boolean isPortrait);
    }

    /** Times in the device's 12 or 24 hour format. */
    public rs.lib.mp.time.TimeFormatter getTimeFormatter() {
        // Reads the device's 24-hour setting on every call, so a changed setting shows in the next
        // formatter.
        return new rs.lib.mp.time.TimeFormatter(android.text.format.DateFormat.is24HourFormat(context));
    }

    public boolean isReady() {
        return isModelLoaded();
    }

    public LocationManager getLocationManager() {
        return getLocationController();
    }

    public yo.host.selection.SelectionModel getSelectionModel() {
        // Built on first call around the location manager of that moment, so it needs config set.
        if (selectionModel == null) selectionModel = new yo.host.selection.SelectionModel(getLocationManager());
        return selectionModel;
    }

    public yo.host.selection.SelectionModel getSelection() {
        return getSelectionModel();
    }

    public yo.host.weather.WidgetWeatherController getWidgetWeatherController() {
        return widgetWeatherController;
    }

    /** Listeners of the location manager's changes. */
    public void addLocationListener(LocationListener l) {
        // Subscribes to the location manager only for the first listener, and
        // removeLocationListener unsubscribes when the last one leaves; the same listener added
        // twice is called twice.
        if (locationListeners.isEmpty()) getLocationManager().onChange.add(locationManagerListener);
        locationListeners.add(l);
    }

    public void removeLocationListener(LocationListener l) {
        // Removes one occurrence; the manager subscription goes only when none remain.
        locationListeners.remove(l);
        if (locationListeners.isEmpty()) getLocationManager().onChange.remove(locationManagerListener);
    }

    public void addOrientationListener(OrientationListener l) {
        // Unlike location listeners, an orientation listener is kept once however often it is
        // added.
        if (!orientationListeners.contains(l)) orientationListeners.add(l);
    }

    public void removeOrientationListener(OrientationListener l) {
        orientationListeners.remove(l);
    }

    /** The Application's configuration changed. */
    public void onConfigurationChanged(android.content.res.Configuration configuration) {
        // Only ORIENTATION_PORTRAIT counts as portrait; landscape and undefined both give false.
        boolean portrait = configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        // A copy again lets listeners unregister while they are being told.
        for (OrientationListener l : new java.util.ArrayList<>(orientationListeners)) l.onOrientationChange(portrait);
    }

    /** The main thread under the names the screens pass to their base. */
    public final ThreadController activityHost = mainThread, uiController = mainThread, controller = mainThread;

    public boolean isNetworkAvailable() {
        return rs.lib.mp.network.NetworkManager.isConnected();
    }

    private LandscapeResolver landscapeResolver;

    /** The host's landscape manager: which landscape each location shows. */
    public LandscapeResolver getLandscapeResolver() {
        // Made on first call; getLandscapeManager returns the same object.
        if (landscapeResolver == null) landscapeResolver = new LandscapeResolver();
        return landscapeResolver;
    }

    public LandscapeResolver getLandscapeManager() {
        return getLandscapeResolver();
    }

    /** The app's config under the names the main screen uses. */
    public AppConfig getAppConfig() {
        return config;
    }

    public AppConfig getHostModel() {
        return config;
    }

    private yo.host.config.SettingsStore settingsStore;

    public yo.host.config.SettingsStore getSettingsStore() {
        // Made on first call and kept.
        if (settingsStore == null) settingsStore = new yo.host.config.SettingsStore();
        return settingsStore;
    }

    public boolean isOnline() {
        // Gives the same answer as isNetworkAvailable, both from NetworkManager.
        return rs.lib.mp.network.NetworkManager.isConnected();
    }

    /** The process is not torn down while it runs the main screen. */
    public boolean isFinishing() {
        return false;
    }

    /** The season and weather the debug menu forces on the screen; null for the real ones. */
    public String debugSeasonId;
    public app.weather.cache.MomentWeatherData debugWeather;
    /** The thread of the views. */
    public final ThreadController uiThread = mainThread;

    /** Runs the call on the main thread once the host has loaded. */
    public void whenReady(Runnable r) {
        onRuntimeReady(() -> {
            // Wrapped as a Kotlin function so it joins the same queue as onRuntimeReady.
            r.run();
            return Unit.INSTANCE;
        });
    }

    /**
     * Filled only while the model isn't loaded, and emptied by setModelLoaded(true).
     */
    private final java.util.List<Function0<Unit>> runtimeReadyCallbacks = new java.util.ArrayList<>();

    /** Runs f on the main thread once the host model has loaded (at once when it has). */
    public void onRuntimeReady(Function0<Unit> f) {
        // Always posts, even once loaded, so f runs on the main thread and a callback that
        // registers another during the flush doesn't change the list mid-iteration; the loaded
        // check happens when the post runs, not when f is given.
        mainThread.post(() -> {
            if (modelLoaded) f.invoke();
            else runtimeReadyCallbacks.add(f);
        });
    }

    private yo.notification.temperatureleap.TemperatureLeapController temperatureLeapController;

    public yo.notification.temperatureleap.TemperatureLeapController getTemperatureLeapController() {
        if (temperatureLeapController == null) {
            // Built on first call with the app's context and kept.
            temperatureLeapController = new yo.notification.temperatureleap.TemperatureLeapController(context);
        }
        return temperatureLeapController;
    }

    /** Makes the radar's maps. */
    public final core.radar.map.MapProvider mapProvider = new core.radar.map.MapProvider();

    /** Set when the app could not start; the main screen then shows it and stops. */
    public Exception startupError;

    public final rs.lib.mp.Analytics analytics = rs.lib.mp.Analytics.INSTANCE;

    private final yo.alarm.AlarmController alarmController = new yo.alarm.AlarmController();

    public yo.alarm.AlarmController getAlarmController() {
        return alarmController;
    }

    private final yo.host.store.BillingController billingController = new yo.host.store.BillingController();

    /** The store's billing (its stand-in: nothing is paid). */
    public yo.host.store.BillingController getBillingController() {
        return billingController;
    }

    private final SkinManager skinManager = new SkinManager();

    public SkinManager getSkinManager() {
        return skinManager;
    }

    private yo.notification.rain.RainNotificationController rainNotificationController;

    public yo.notification.rain.RainNotificationController getRainNotificationController() {
        if (rainNotificationController == null) {
            // Built on first call with the app's context and kept.
            rainNotificationController = new yo.notification.rain.RainNotificationController(context);
        }
        return rainNotificationController;
    }
}
