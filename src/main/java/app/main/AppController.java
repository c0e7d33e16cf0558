/*
 * Runs the launch and lifetime of one app screen by filling a root TaskQueue (preloadTask) with
 * ManualTask placeholders and child queues. The placeholders are host ready, GL surface created,
 * location known and landscape watch; the child queues load UI atlases, textures and the first
 * landscape. Work hops between the UI thread (App.get().uiThread) and the GL thread returned by
 * getThreadController(), and every hop rechecks isDisposing, because dispose may run in between.
 * When preloadTask finishes, afterPreload runs on the GL thread and attaches the stage, installs
 * the landscape and hands off to finishSetup, which queues onLaunchReady on the UI thread. After
 * that, onStart/onStop and onPause/onResume toggle the stopped and paused flags and start or stop
 * rendering, timers and location listeners.
 */
package app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import yo.host.App;
import app.core.AppLog;
import lib.base.DpiConfig;
import lib.base.bitmap.BitmapManager;
import lib.base.bitmap.PixelBuffers;
import app.core.platform.device.IntentLauncher;
import lib.base.render.PixiRenderer;
import lib.base.render.TextureTask;
import lib.base.render.ui.ProgressRenderer;
import rs.lib.mp.event.Signal;
import lib.base.sound.SoundPlayer;
import rs.lib.mp.task.ManualTask;
import rs.lib.mp.thread.ThreadController;
import lib.base.thread.ThreadRunner;

import app.core.gl.GlContext;
import app.core.gl.landscape.LandscapeFilter;
import app.main.gl.AppGlView;
import app.main.gl.StageLoader;
import app.main.landscape.LandscapeHelper;
import app.main.model.AppModel;
import app.main.render.RenderHolder;
import app.main.render.SessionWatcher;
import app.main.stage.StageHelper;

import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.texture.TextureAtlasLoadTask;
import rs.lib.mp.Analytics;
import rs.lib.mp.BuildFlags;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.dpi.DpiIds;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskQueue;
import rs.lib.mp.text.font.FontManager;
import rs.lib.mp.text.font.FontStyles;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.time.Timer;
import rs.lib.mp.ui.UiController;
import rs.lib.time.Moment;
import rs.lib.util.BooleanFormat;
import rs.lib.util.RsUtil;

import yo.activity.ConsentController;
import yo.activity.GdprTask;
import yo.activity.IntentUtils;
import yo.activity.LaunchInfo;
import yo.activity.MainFragment;
import yo.activity.PsiTask;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.host.LandscapeResolver;
import yo.host.LocationPermissions;
import yo.host.RandomLandscapeController;
import yo.host.UiPreloadTask;
import yo.host.config.SettingsStore;
import yo.host.core.AdsPolicy;
import yo.host.core.AppConfig;
import yo.host.settings.DebugSettings;
import yo.host.settings.GeneralOptions;
import yo.host.core.settings.TrialSettings;
import yo.host.location.GeoLocationRequestTask;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.locationselect.LocationSelectController;
import yo.host.locationselect.SelectLocationTask;
import yo.host.stage.FontStyleProvider;
import yo.host.stage.StageHolder;
import yo.host.stage.WaitScreenController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;

/**
 * Subclasses supply clearRenderState, setWindowMode and the two permission requests; everything
 * else, from creating the GL view to dispose, lives here and leans on fields that are only
 * non-null between beginPreload and dispose.
 */
@SuppressLint("RtlHardcoded")
public abstract class AppController  {
    /**
     * Static switch checked before each verbose AppLog call in this class.
     */
    public static boolean debugEnabled;
    /**
     * Static flag, separate from the instance field stopped; refreshWeather reads it to decide
     * whether to start its repeating current-weather reload.
     */
    public static boolean isStopped;
    /**
     * Dispatched on the UI thread after the first frame has been rendered with the UI atlas and
     * fonts installed by onUiPreloadFinish.
     */
    public Signal uiReadySignal = new Signal();
    /**
     * Dispatched by onHostReady after consent, banner and PSI setup and before the GL view is
     * created.
     */
    public Signal hostReadySignal = new Signal();
    /**
     * Dispatched on the UI thread once the wait screen's fade-out reports it is finished.
     */
    public Signal waitFinishedSignal = new Signal();
    /** Fires when the app is ready (and on a preload error, which loadError then holds). */
    public Signal appReadySignal = new Signal();
    /**
     * startSignal and stopSignal are dispatched by onStart and onStop before content is started or
     * stopped, including during preload.
     */
    public Signal startSignal = new Signal();
    public Signal stopSignal = new Signal();
    public Signal resumeSignal = new Signal();
    public Signal pauseSignal = new Signal();
    /**
     * Dispatched each time the native window counter is raised or set, before the stage is paused
     * on the GL thread.
     */
    public Signal nativeWindowSignal = new Signal();
    public Signal nativeWindowClosedSignal = new Signal();
    public Signal landscapeSignal = new Signal();
    /**
     * Dispatched only through notifyInit.
     */
    public Signal initSignal = new Signal();
    public Signal finishSignal = new Signal();
    /**
     * launchInfo supplies a start day and time for the stage moment (finishSetup), a location to
     * open at launch (onHostReady) and the psiAllowed gate for loading a PSI task.
     */
    public LaunchInfo launchInfo = new LaunchInfo();
    /**
     * Set only in preloadFinishListener, with id "error" and the UI dpi id as its message, just
     * before appReadySignal is dispatched.
     */
    public RsError loadError = null;
    private InterstitialController interstitialController;
    private InterstitialOwner interstitialOwner;
    /**
     * One-shot 60 s timer created in the constructor; it is stopped while a permission dialog is
     * open and while the screen is stopped, restarted by onStart and onFirstLocationKnown, and
     * nulled by finishSetup or dispose.
     */
    private Timer launchWatchdog;
    /**
     * Role is 1 unless setRole changes it. Role 1 enables the interstitial, PSI and pending-intent
     * checks, role 2 reselects home in onHostReady, and role 3 falls back to IP location when geo
     * location is unavailable.
     */
    private int role = 1;
    private AppModel model;
    private LocationSelectController locationController;

    /**
     * Concrete landscape id for the first load, resolved from any "#random" value by loadLocation
     * and consumed by preloadLandscape.
     */
    private String preloadLandscapeId;
    public TextureAtlasLoadTask tutorialTask;
    private PsiTask psiTask;
    /**
     * Child of preloadTask, created when the GL surface appears; it gathers locationKnownTask,
     * uiPreloadTask, the stage texture queue and the first landscape load.
     */
    private TaskQueue glPreloadTask;
    /**
     * Placeholder that keeps glPreloadTask unfinished until preloadLandscape has queued the
     * texture and landscape tasks into it.
     */
    private ManualTask locationKnownTask;
    /**
     * Self-reposting runnable started by refreshWeather; while it is non-null, a second call
     * starts no second loop.
     */
    private Runnable weatherRunnable;
    /**
     * Set at the end of onHostReady's ads setup; onPause and onResume touch geo high accuracy only
     * when it is true, so requests and releases stay paired with a monitor that is ready.
     */
    private boolean hostReady;
    /**
     * True from onFirstLocationMissing until onFirstLocationKnown; while it is true, onStart
     * leaves the watchdog stopped, because the user may be answering a location dialog.
     */
    private boolean isFirstLocationPending = false;
    /**
     * Set by beginPreload and cleared by afterPreload; while it is true, onStart/onStop skip
     * content changes and the select methods throw.
     */
    private boolean isPreloading = false;
    private ConsentController consentController;
    private BannerController bannerController;
    private UiPreloadTask uiPreloadTask;
    private GdprTask consentTask;
    /**
     * Finish callback of the root preloadTask; it decides whether the launch continues into
     * afterPreload or ends with loadError.
     */
    private Task2.FinishCallback preloadFinishListener = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent event) {
            if (debugEnabled) {
                AppLog.log("App.onPreloadFinish()");
            }

            // A cancelled queue means dispose has already cancelled and released it, so there is
            // nothing to continue.
            Task2 task = (Task2) event.getTask();
            if (task.isCancelled()) {
                if (debugEnabled) {
                    AppLog.log("App.onPreloadFinish(), cancelled");
                }
                return;
            }

            if (isDisposing) return;

            // A UI atlas that is still null means the atlas failed to load. Out-of-memory is
            // rethrown as the original OutOfMemoryError, with crash keys attached. Any other
            // failure is reported to listeners through loadError and appReadySignal.
            if (uiPreloadTask != null && uiPreloadTask.getUiAtlasTask() != null && uiPreloadTask.getUiAtlasTask().getAtlas() == null) {
                RsError error = uiPreloadTask.getUiAtlasTask().getError();
                if ("outOfMemory".equals(error.getId())) {
                    // collect UiAtlas error information
                    ErrorReporter.putString("source", "UiAtlas load error");
                    // dpiId indexes the table of dpi id names that DpiIds returns.
                    ErrorReporter.putString("uiDpiId", DpiIds.getIds()[DpiConfig.dpiId]);
                    throw (OutOfMemoryError) error.getCause();
                }
                // something else went wrong. we should notify user
                loadError = new RsError("error", "" + uiPreloadTask.dpiId);
                loadError.setDetails("uiAtlas load error, error=" + error + ", dpiId=" + uiPreloadTask.dpiId);
                appReadySignal.dispatch(null);
                return;
            }

            // prepare runs at once, but afterPreload is posted to the GL thread controller, and
            // dispose may run before the post executes, hence the second isDisposing check.
            stageHolder.prepare();
            getThreadController().post(() -> {
                if (isDisposing) {
                    return;
                }
                afterPreload();
            });
        }
    };
    /**
     * Runs when the AppGlView created in onHostReady reports its GL surface, on the thread that
     * fires surfaceCreatedSignal, and builds the GL side of the preload.
     */
    private EventListener<Event> glSurfaceListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            if (debugEnabled) {
                AppLog.log("App.onGLSurfaceCreated()");
            }

            // Removing itself first keeps a recreated surface from building a second model and
            // preload queue.
            renderHolder.glView.surfaceCreatedSignal.removeListener(glSurfaceListener);
            // glPreloadTask joins preloadTask while surfaceCreatedTask is still running, so the
            // root queue cannot finish before the GL work has been registered; locationKnownTask
            // is started at once so the child queue stays open until preloadLandscape.
            glPreloadTask = new TaskQueue();
            glPreloadTask.setName("App.myGlPreloadTask");

            locationKnownTask = new ManualTask();
            locationKnownTask.setName("App.myLocationKnownTask");
            glPreloadTask.add(locationKnownTask);
            locationKnownTask.start();
            preloadTask.add(glPreloadTask);

            // surfaceCreatedTask is nulled by the UI-thread step at the end of this listener, so
            // null means this setup has already completed once.
            if (surfaceCreatedTask == null) {
                AppLog.warn("App.onGLSurfaceCreated() called for the second time");
                return;
            }

            if (model != null) {
                throw new RuntimeException("myModel is already created");
            }

            // AppModel is created exactly once per controller; a second creation throws above
            // instead of leaking the first.
            model = new AppModel(appId);
            model.getStageModel().day.setDebugSeasonId(App.get().debugSeasonId);
            model.getStageModel().weatherController.setDebugWeather(App.get().debugWeather);
            model.setActive(true);
            sessionWatcher = new SessionWatcher(AppController.this);

            // Binds the GL context to the current thread, the one delivering the surface event.
            glContext = GlContext.create(Thread.currentThread());
            // Detects the device dpi once, stores it in DpiConfig.dpiId for later use (such as the
            // crash key in preloadFinishListener) and passes it to the stage font manager.
            renderHolder.getStage().getFontManager().setDpiId(DpiConfig.dpiId = DpiConfig.detectDpiId(context));

            // The wait screen is added to the stage and made visible before any asset loads, so
            // progress is drawn while everything else is loading.
            WaitScreenController waitController = new WaitScreenController(getRenderHolder().getRenderer());
            waitController.name = "WaitScreenController.App";
            landscapeManager.setWaitScreenController(waitController);
            WaitScreen screen = waitController.getScreen();

            Stage stage = getRenderHolder().getStage();
            stage.name = "App stage";
            stage.addChild(screen);
            screen.setVisible(true);
            renderHolder.waitScreen = screen;

            waitController.start();

            // The UI preload gets its own finish callback so that the atlas and fonts are
            // installed as soon as it finishes, without waiting for the rest of the queue.
            uiPreloadTask = createUiPreloadTask();
            uiPreloadTask.onFinishCallback = uiPreloadFinishListener;
            glPreloadTask.add(uiPreloadTask, true, "successive");

            stage.setBackgroundColor(1146545);

            // Covers the case where loadLocation ran before the GL thread existed and could not
            // post glOnLocationKnown; if both paths fire, glOnLocationKnown's locationKnownHandled
            // guard reports and ignores the second call.
            if (pendingLocationId != null) {
                glOnLocationKnown();
            }

            // surfaceCreatedTask is completed on the UI thread, which also owns preloadTask, and
            // is then nulled to mark that surface setup is done.
            App.get().uiThread.runLater(() -> {
                if (surfaceCreatedTask == null) {
                    AppLog.warn("App.onGLSurfaceCreated() called for the second time");
                    return null;
                }

                if (isDisposing) {
                    return null;
                }

                surfaceCreatedTask.done();
                surfaceCreatedTask = null;
                return null;
            });
        }
    };
    protected Context context;
    protected Fragment fragment;
    private LandscapeHelper landscapeHelper;
    private StageHelper landscapeManager;
    private SettingsHelper settingsHelper;
    private LandscapeLoadTask landscapeLoadTask;
    private YoStageLandscapeSelectTask landscapeSelectTask;
    private SelectLocationTask selectLocationTask;
    private boolean isMainLoaded = false;
    private boolean isDisposing = false;
    private RenderHolder renderHolder;
    private Runnable fadeRunnable = () -> fadeOutWaitScreen();
    private Timer contentTimer;
    private Timer resetToHomeTimer;
    public Signal resetToHomeSignal = new Signal();
    private StageHolder stageHolder;
    private ViewGroup container;
    /**
     * Handles the download started by onHostReady for a launch location that is missing from
     * LocationInfoCollection; on failure or cancel it keeps the current selection, on success it
     * selects the downloaded id, and either way it loads the location.
     */
    private EventListener<Event> locationDownloadListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
            LocationManager locationManager = App.get().getAppConfig().getLocationManager();
            // Removes itself so the listener runs once per task.
            task.onFinishSignal.remove(this);
            String locationId;
            if (task.isCancelled() || task.getError() != null) {
                locationId = locationManager.getSelectedId();
            }
            else {
                locationId = task.getInfo().getId();
                locationManager.selectLocation(locationId);
            }
            loadLocation(locationId);
        }
    };
    /**
     * Finish handler for the geo request built by createGeoDetectComposite; it first releases the
     * high accuracy that method requested, then passes the detected info (null if cancelled) on as
     * the first location.
     */
    private EventListener<Event> geoDetectListener = (EventListener<Event>) event -> {
        LocationManager locationManager = App.get().getAppConfig().getLocationManager();
        ((GoogleGeoLocationMonitor) locationManager.getGeoLocationMonitor()).releaseHighAccuracy();
        GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTask();
        if (task.isCancelled()) {
            onFirstLocationKnown(null);
            return;
        }

        AppLog.log("onGeoLocationAutoDetectFinish()");
        // Geo location tracking is switched on only when the fine-location permission check is
        // supported and the permission has been granted.
        if (IntentLauncher.isPermissionCheckSupported(getContext()) && IntentLauncher.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
            locationManager.setGeoLocationEnabled(true);
        }

        LocationInfo info = task.info;
        onFirstLocationKnown(info);
    };
    /**
     * Finish handler for the IP detect task; the info it passes on may be null, and
     * onFirstLocationKnown accepts that.
     */
    private EventListener<Event> ipDetectListener = (EventListener<Event>) event -> {
        LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
        LocationInfo info = task.getInfo();
        onFirstLocationKnown(info);
    };
    /**
     * Handles only a successful UI preload; on failure or cancel nothing happens here, and
     * preloadFinishListener later finds the missing atlas and reports it.
     */
    private Task2.FinishCallback uiPreloadFinishListener = event -> {
        Task2 t = (Task2) event.getTask();
        if (isDisposing() || getThreadController() == null) return;

        if (t.isCancelled() || t.getError() != null) return;

        onUiPreloadFinish();
    };
    private String pendingLocationId;
    /**
     * Reloads the landscape when the model's home or location info changes, but not while a
     * selectLocationTask is running, since that task brings its own landscape; registered in
     * finishSetup, after preload.
     */
    private EventListener<Event> locationDeltaListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            if (isDisposing) return;

            LocationDelta delta = (LocationDelta) ((rs.lib.mp.event.DeltaEvent) event).delta;
            if ((delta.home || delta.info) && selectLocationTask == null) {
                App.get().uiThread.post(new RsRunnable() {
                    @Override
                    public void run() {
                        if (isDisposing) return;

                        reloadLandscape(false);
                    }
                });
            }
        }
    };
    /**
     * Registered in onLaunchReady, so option changes after launch reapply the shake setting.
     */
    private EventListener<Event> optionsChangeListener = (EventListener<Event>) event -> {
        refreshLocationOptions();
    };
    private EventListener<Event> adsPolicyChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (isDisposing) return;

            onAdsPolicyChange();
        }
    };
    /**
     * Clears selectLocationTask only if the finished task is still the current one, so a cancelled
     * older task leaves a newer one in place.
     */
    private Task2.FinishCallback selectLocationFinishListener = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent event) {
            SelectLocationTask task = (SelectLocationTask) event.getTask();
            if (task == selectLocationTask) {
                selectLocationTask = null;
            }
            // On success the GL view is invalidated for a redraw, and the choice is committed to
            // LocationManager on the UI thread; "#home" is passed with isHome true so the manager
            // keeps the home marker.
            if (!task.isCancelled() && task.getError() == null) {
                getThreadController().getInvalidator().invalidate();
                String locationId = task.getAbstractId();
                App.get().uiThread.enqueue(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        LocationManager manager = App.get().getAppConfig().getLocationManager();
                        boolean isHome = "#home".equals(locationId);
                        manager.selectLocation(locationId, isHome);
                        manager.apply();
                        return null;
                    }
                });
            }
        }
    };
    /**
     * Registered by reloadLandscape only while resumed and the resolved landscape is "#random";
     * each change of the random pick reloads the landscape.
     */
    private final EventListener<Event> randomLandscapeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            AppLog.log("onRandomLandscapeChange(), currentId=" + App.get().getLandscapeResolver().getRandomLocations().getLandscapeId());
            reloadLandscape(false);
        }
    };
    private EventListener<Event> shakeListener = (EventListener<Event>) event -> {
        AppLog.log("onShake()");
        getThreadController().post(() -> {
            if (isDisposing()) {
            }
        });
    };
    private GlContext glContext;
    private boolean locationKnownHandled = false;
    /**
     * Passed to the wait screen's fadeOut by fadeOutWaitScreen.
     */
    private WaitScreen.FinishCallback waitFinishCallback = result -> {
        onWaitFinished();
    };
    /**
     * Epoch milliseconds, or -1 when unset; onLaunchIntent sets it for interstitial intents,
     * refreshWeatherIfNeeded skips weather refresh while it is set, and onResume clears it once it
     * has passed.
     */
    private long interstitialDeadline = -1L;
    /**
     * Tick of contentTimer; the session tick is posted to the GL thread, and ticks are dropped
     * when the GL view is gone.
     */
    private EventListener<Event> sessionTickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (getThreadController() == null) return;

            getThreadController().post(() -> {
                sessionWatcher.tick();
            });
        }
    };
    /**
     * Tick of resetToHomeTimer; it dispatches resetToHomeSignal and then, if the GL thread exists,
     * selects "#home" there with preloadOnly false.
     */
    private EventListener<Event> resetToHomeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            AppLog.log("onResetToHomeTick");
            resetToHomeSignal.dispatch(null);
            if (getThreadController() == null) return;

            getThreadController().post(() ->
                    selectLocation("#home", false)
            );
        }
    };
    private SessionWatcher sessionWatcher;
    /**
     * Finish callback of the GdprTask started in onHostReady; consentController is null after
     * dispose, which makes a late finish a no-op.
     */
    private Task2.FinishCallback gdprFinishListener = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {
            if (consentController == null) {
                // disposed
                return;
            }
            // Logs how long the consent task took, in seconds, from its recorded start.
            long timeMs = (TimeUtils.now() - consentTask.getStartMs());
            AppLog.log("gdprTaskSec=" + (float)timeMs / 1000);
            onGdprFinished();
            consentController.onGdprTaskFinish(consentTask);
        }
    };
    private SoundPlayer soundPlayer;
    /**
     * Passed to AppModel when the model is created on the GL thread.
     */
    private final String appId;
    /**
     * stopped and paused both start true, so the first onStart and onResume do not warn about
     * duplicates.
     */
    protected boolean stopped = true;
    protected boolean paused = true;
    /**
     * Count of native windows covering the GL view, kept on the UI thread by
     * beforeNativeWindowOpen, afterNativeWindowClosed and setNativeWindowCount.
     */
    protected int nativeWindowCount = 0;
    /**
     * Placeholder that holds the geo detect composite at its first step until the location
     * permission dialog returns.
     */
    private ManualTask firstLocationPermissionTask;
    /**
     * Keeps preloadTask open until the landscape started for the current location has finished
     * loading; it is completed and nulled on the UI thread by loadLandscape's finish callback.
     */
    private ManualTask landscapeWatchTask;
    /**
     * Root launch queue; null before beginPreloadInternal and after afterPreload or dispose.
     */
    private TaskQueue preloadTask;
    /**
     * Placeholder completed only after onHostReady has returned, so tasks added there join an open
     * queue.
     */
    private ManualTask hostReadyTask;
    /**
     * Placeholder for GL surface creation; glSurfaceListener completes it and then sets it to
     * null.
     */
    private Task2 surfaceCreatedTask;

    /**
     * Only the watchdog and the context are set up here; everything else waits for beginPreload.
     */
    public AppController(Context context, String appId) {
        this.appId = appId;
        // reports a crash when the launch has not finished within a minute
        launchWatchdog = new Timer(60000L, 1);
        launchWatchdog.getTickSignal().add(new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // Removing the listener on its first tick makes the report fire at most once.
                launchWatchdog.getTickSignal().remove(this);
                // No report is sent for one listed manufacturer value, one listed model value, or
                // debug builds.
                String manufacturer = Build.MANUFACTURER;
                boolean isProblematicVendor = "TrendMicro".equals(manufacturer);
                String deviceModel = Build.MODEL;
                isProblematicVendor = isProblematicVendor || "vivo X9".equals(deviceModel);
                if (!isProblematicVendor && !BuildFlags.debug) {
                    // Crash keys record the session count and the state of the GL preload queue so
                    // a stuck launch shows which task never finished.
                    ErrorReporter.putInt("activity session count", (int) GeneralOptions.getActivitySessionCount());
                    ErrorReporter.putString("myGlPreloadTask", (glPreloadTask != null) ? glPreloadTask.toString() : "null");
                    ErrorReporter.report(new IllegalStateException("Launch stuck"));
                }
            }
        });
        launchWatchdog.start();

        this.context = context;
        System.currentTimeMillis();
    }

    /**
     * Last step of afterPreload on the GL thread: it finishes the stage clock, starts listening
     * for location changes and queues onLaunchReady on the UI thread.
     */
    private void finishSetup() {
        clearRenderState();
        // Reaching this point counts as a finished launch, so the watchdog is stopped and dropped.
        if (launchWatchdog != null) {
            launchWatchdog.stop();
            launchWatchdog = null;
        }
        Moment moment = this.model.getStageModel().moment;
        long localDay = this.launchInfo.localDay;

        long localTime = this.launchInfo.localTime;

        // Zero means launchInfo gave no start day or time, so the moment keeps its own value;
        // apply commits whichever values were set.
        if (localDay != 0) {
            moment.setLocalDay(localDay);
        }

        if (localTime != 0) {
            moment.setLocalTime(localTime);
        }

        moment.apply();

        // The location listener is added only now, so location changes during preload do not
        // reload the landscape.
        getModel().getLocation().onChange.add(locationDeltaListener);
        UiController.get().getRoot().invalidate();

        App.get().uiThread.runLater(() -> {
            this.onLaunchReady();
            return null;
        });

    }

    /**
     * Limits how many forecast days the weather controller exposes, taking the count from the ads
     * policy; it runs again on each ads policy change.
     */
    private void applyWeatherLimit() {
        AppModel m = this.getModel();
        AppConfig config = App.get().getAppConfig();
        m.getStageModel().weatherController.setLimitedDaysCount(config.getAdsPolicy().getLimitedDaysCount());
    }

    /**
     * Turns the location controller on or off according to the shake option.
     */
    private void refreshLocationOptions() {
        locationController.setEnabled(GeneralOptions.isShakeEnabled());
    }

    /**
     * Runs when the wait screen fade ends and dispatches waitFinishedSignal on the UI thread
     * unless the controller is disposing.
     */
    private void onWaitFinished() {
        App.get().uiThread.runLater(() -> {
            if (isDisposing) return null;

            waitFinishedSignal.dispatch(null);
            return null;
        });
    }

    /**
     * Runs on the GL thread once preloadTask has finished, checks that the required assets loaded,
     * and hands the stage and first landscape to the render and stage helpers.
     */
    private void afterPreload() {
        if (isDisposing) {
            // The watchdog is only stopped here; dispose nulls it.
            if (launchWatchdog != null) {
                launchWatchdog.stop();
            }
            return;
        }

        // isPreloading is cleared before anything else so that later onStart/onStop calls start
        // and stop content normally; the finished queue's callback is removed and the queue
        // disposed.
        isPreloading = false;
        TaskQueue assets = this.preloadTask;
        boolean cancelled = assets.isCancelled();
        assets.onFinishCallback = null;
        assets.dispose();
        this.preloadTask = null;
        if (cancelled) {
            if (debugEnabled) {
                AppLog.log("App.afterPreload(), isPreloadCancelled");
            }
            return;
        }

        // Content was never started during preload, so a screen that stopped meanwhile gets
        // stopContent to pause rendering and the model.
        if (stopped) {
            stopContent();
        }

        // A missing sky atlas or overcast texture would leave the stage without its base textures,
        // so the launch throws with the task's error.
        TextureAtlasLoadTask skyAtlasTask = stageHolder.getStage().getTextureController().skyAtlasTask;
        if (skyAtlasTask.getAtlas() == null) {
            throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError() + ", skyAtlasTask.cancelled=" + skyAtlasTask.isCancelled());
        }

        renderHolder.attachStage();
        renderHolder.stageView.yoStage = stageHolder.getStage();

        TextureTask overcastTask = stageHolder.getStage().getTextureController().overcastTextureTask;
        if (overcastTask.getTexture() == null) {
            throw new RuntimeException("Overcast texture missing, error=" + overcastTask.getError());
        }

        AppConfig config = App.get().getAppConfig();
        applyWeatherLimit();
        config.getAdsPolicy().changeSignal.add(adsPolicyChangeListener);

        stageHolder.start();

        // The landscape load must have finished with a landscape that has info; its landscape
        // reference is read before the task is disposed and is then handed to landscapeManager.
        if (landscapeLoadTask.isRunning()) {
            throw new IllegalStateException("landscapeTask is still running");
        }

        LandscapeLoadTask task = landscapeLoadTask;
        Landscape landscape = task.landscape;
        if (landscape == null) {
            throw new RuntimeException("landscape missing, landscapeId=" + landscapeLoadTask.landscapeId);
        }

        if (landscape.info == null) {
            throw new IllegalStateException("landscape.info is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
        }

        task.dispose();
        landscapeLoadTask = null;
        landscapeManager.setLandscape(landscape);

        finishSetup();
    }

    /**
     * Called from onStart after preload. It resumes the renderer and GL view on the calling
     * thread, stops both timers, then resumes the stage and activates the model on the GL thread.
     */
    private void startContent() {
        if (debugEnabled) {
            AppLog.log("App.startContent()");
        }
        locationController.setRunning(true);
        // Both timers are stopped; restartContentTimer and restartGlTimer start them again from
        // user interaction.
        this.disposeContentTimer();
        this.disposeGlTimer();

        ((PixiRenderer) renderHolder.stageView.getStage().getRenderer()).setPaused(false);
        renderHolder.glView.onResume();

        getThreadController().post(() -> {
            if (isDisposing) return;

            stageHolder.requestResume();
            model.setActive(true);
        });
    }

    /**
     * Hook for subclasses, called in beginPreloadInternal after the helpers, timers and sound
     * player exist and before the preload queue is built.
     */
    protected void initPreloadState() {
    }

    /**
     * Creates the helpers, the two one-shot 60 s timers and the sound player, then starts
     * preloadTask with only hostReadyTask in it.
     */
    private void beginPreloadInternal(ViewGroup container) {
        if (debugEnabled) {
            AppLog.log("App.startPreload(), role=" + this.role);
        }
        AppLog.log(AppLog.getSummary());

        renderHolder = new RenderHolder(this);
        landscapeManager = new StageHelper(this);
        locationController = new LocationSelectController();
        contentTimer = new Timer(60000L, 1);
        contentTimer.getTickSignal().add(sessionTickListener);
        resetToHomeTimer = new Timer(60000L, 1);
        resetToHomeTimer.getTickSignal().add(resetToHomeListener);
        soundPlayer = new SoundPlayer(context, "sound");
        initPreloadState();

        this.container = container;
        preloadTask = new TaskQueue();
        preloadTask.setName("MainActivity.preload task");

        hostReadyTask = new ManualTask();
        hostReadyTask.start();
        preloadTask.add(hostReadyTask);
        // onHostReady runs before hostReadyTask.done(), so every task it adds to preloadTask is
        // already queued when the placeholder completes.
        App.get().whenReady(() -> {
            onHostReady();
            hostReadyTask.done();
        });

        preloadTask.onFinishCallback = preloadFinishListener;

        preloadTask.start();
    }

    /**
     * Mirror of startContent: it stops the location controller, pauses the stage and deactivates
     * the model on the GL thread, then pauses the GL view on the UI thread.
     */
    private void stopContent() {
        if (debugEnabled) {
            AppLog.log("App.stopContent()");
        }
        locationController.setRunning(false);

        getThreadController().post(() -> {
            if (isDisposing) return;

            if (debugEnabled) {
                AppLog.log("App.stopContent(), before requestPause()");
            }
            stageHolder.requestPause();
            model.setActive(false);


            App.get().uiThread.post(() -> {
                // The GL view is paused only if the screen is still paused when this step reaches
                // the UI thread; a resume in between leaves rendering running.
                if (isDisposing || !paused) return;

                renderHolder.glView.onPause();
                ((PixiRenderer) renderHolder.stageView.getStage().getRenderer()).setPaused(true);
            });
        });
    }

    /**
     * Builds a queue that may show the location permission dialog and then asks the geo monitor
     * for a position with a 5000 ms timeout.
     */
    private Task2 createGeoDetectComposite() {
        TaskQueue composite = new TaskQueue();
        composite.setName("GeoLocation auto-detect composite");
        // Onboarding is needed when the onboarding preference is false and the platform can
        // request permissions.
        boolean needOnboarding = !GeneralOptions.getBooleanOption("pref_location_onboarding_seen", false) && IntentLauncher.canRequestPermission;

        if (needOnboarding) {
            firstLocationPermissionTask = new ManualTask();
            firstLocationPermissionTask.setName("App.myFirstLocationPermissionTask");
            composite.add(firstLocationPermissionTask);
        }
        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) App.get().getAppConfig().getLocationManager().getGeoLocationMonitor();
        if (monitor == null) {
            throw new RuntimeException("locationMonitor is null");
        }
        // High accuracy is requested here and released in geoDetectListener when the request
        // finishes.
        monitor.requestHighAccuracy();
        GeoLocationRequestTask geoLocationRequestTask = new GeoLocationRequestTask(monitor);
        geoLocationRequestTask.autoDetect = true;
        geoLocationRequestTask.onFinishSignal.add(geoDetectListener);
        geoLocationRequestTask.timeoutMs = 5000L;
        // The request is added "successive", so when onboarding is present it runs after
        // firstLocationPermissionTask.
        composite.add(geoLocationRequestTask, false, "successive");
        if (needOnboarding) {
            firstLocationPermissionTask.start();
            String[] permissions = LocationPermissions.getPermissions();
            // The watchdog is stopped while the dialog is open, since the user may take more than
            // a minute; onFirstLocationKnown restarts it.
            launchWatchdog.stop();
            requestPermissions(permissions, new PermissionCallback() {
                @Override
                public void onResult(int[] results) {
                    // The placeholder completes whatever the user answered; geoDetectListener
                    // later checks the actual permission.
                    firstLocationPermissionTask.done();
                }
            });
        }
        return composite;
    }

    /**
     * IP location.
     *
     * @return null if there is no IP location detect task
     */
    private Task2 createIpLocationTask() {
        LocationManager lm = App.get().getAppConfig().getLocationManager();

        IpLocationInfo ipLocationInfo = lm.getIpLocationInfo();
        if (ipLocationInfo != null) {
            // LocationManager already contains IP info, lets use it instantly
            LocationInfo info = LocationInfoCollection.geti().get(ipLocationInfo.getLocationId());
            onFirstLocationKnown(info);
            ManualTask task = new ManualTask();
            task.setName("App.createIpLocationDetectTask()");
            App.get().uiThread.runLater(() -> {
                if (isDisposing) return null;
                task.done();
                return null;
            });
            return task;
        }

        Task2 ipLocationDetectTask = lm.getIpLocationDetectTask();
        if (ipLocationDetectTask == null) return null;

        ipLocationDetectTask.onFinishSignal.add(ipDetectListener);
        return ipLocationDetectTask;
    }

    /**
     * Returns the geo detect composite when geo location can work, an IP task for role 3 when it
     * cannot, and null otherwise.
     */
    private Task2 createLocationAutoDetectTask() {
        Analytics.logEvent("create_location_autodetect_task", null);
        GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) App.get()
                .getAppConfig()
                .getLocationManager()
                .getGeoLocationMonitor();

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(getContext());
        // Geo is usable when Google Play services reports SUCCESS or
        // SERVICE_VERSION_UPDATE_REQUIRED, the device reports geo location available, and a
        // monitor exists.
        boolean geoAvailable = (status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
                && IntentLauncher.isGeoLocationAvailable(getContext())
                && monitor != null;
        if (!geoAvailable) {
            if (role == 3) {
                return createIpLocationTask();
            }
            Analytics.logEvent("location_detection_unavailable", null);
            return null;
        }
        Analytics.logEvent("location_detection_available", null);
        return createGeoDetectComposite();
    }

    /**
     * Builds the UI preload for the renderer and, when tutorials may be shown, adds the tutorial
     * atlas load, keeping it in the tutorialTask field so dispose can release it.
     */
    private UiPreloadTask createUiPreloadTask() {
        PixiRenderer renderer = getRenderHolder().getRenderer();
        if (renderer == null) throw new RuntimeException("PixiRenderer is null");
        UiPreloadTask task = new UiPreloadTask(renderer);
        task.setName("App.myUiPreloadTask");
        // The tutorial atlas is skipped when DpiConfig.noAds is set; otherwise it loads when any
        // of the five tutorials is unseen, or in test, demo or debug builds.
        boolean needTutorial = !DpiConfig.noAds && (
                !GeneralOptions.isLandscapeTutorialSeen()
                        || !GeneralOptions.isTimeTutorialSeen()
                        || !GeneralOptions.isWeatherTutorialSeen()
                        || !GeneralOptions.isLocationTutorialSeen()
                        || !GeneralOptions.isOptionsTutorialSeen()
                        || AppLog.isTestMode
                        || AppLog.isDemoMode
                        || BuildFlags.debug
        );
        if (needTutorial) {
            TextureAtlasLoadTask tutorialTask = new TextureAtlasLoadTask(renderer, "tutorial");
            tutorialTask.loadMode = 1;
            this.tutorialTask = tutorialTask;
            task.add(tutorialTask);
        }

        return task;
    }

    /**
     * Discards the server digest of every location in the collection and then applies the
     * collection once.
     */
    private void discardLocationDigests() {
        AppLog.log("App.discardDigestsForAllLocations()...");
        for (Map.Entry<String, LocationInfo> info : LocationInfoCollection.geti().getMap().entrySet()) {
            ServerLocationInfo serverInfo = info.getValue().getServerInfo();
            AppLog.log("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
            serverInfo.discardDigest();
        }
        LocationInfoCollection.geti().apply();
    }

    /**
     * Reloads current weather when the "current" setting is not -1, a download time is recorded,
     * and the data is older than the limit. Example: limit 600000 and a download 900000 ms ago
     * gives 600000 < 900000, so weather is loaded.
     */
    private void refreshCurrentWeather() {
        long limit = App.get().getSettingsStore().getLong("current");
        if (limit == -1) {
            return;
        }

        AppModel m = getModel();
        Location info = m.getLocation();
        final CurrentWeather current = info.weather.current;
        long now = TimeUtils.now();
        long downloadGmt = current.downloadGmt;
        if (TimeUtils.isUnset(downloadGmt)) {
            return;
        }
        long downloadAge = now - downloadGmt;
        boolean toUpdate = limit < downloadAge;
        AppLog.log("current, downloadAge=" + ((float) downloadAge) / 1000 + " sec, toUpdate=" + toUpdate);
        if (!toUpdate) {
            return;
        }

        current.loadWeather(false, true, false);
    }

    /**
     * Same rule as refreshCurrentWeather, using the "forecast" limit and the long-term download
     * time.
     */
    private void refreshForecast() {
        long limit = App.get().getSettingsStore().getLong("forecast");
        if (limit == -1) {
            return;
        }

        AppModel m = getModel();
        Location info = m.getLocation();
        final ForecastWeather forecast = info.weather.forecast;
        long now = TimeUtils.now();
        long downloadLongtermGmt = forecast.downloadLongtermGmt;
        if (TimeUtils.isUnset(downloadLongtermGmt)) {
            return;
        }
        long downloadAge = now - downloadLongtermGmt;
        boolean toUpdate = limit < downloadAge;
        AppLog.log("forecast, downloadAge=" + ((float) downloadAge) / 1000 + " sec, toUpdate=" + toUpdate);
        if (!toUpdate) {
            return;
        }

        forecast.loadWeather(false, true, false);
    }

    /**
     * Weather is left alone while an interstitial deadline is set.
     */
    private void refreshWeatherIfNeeded() {
        if (interstitialDeadline != -1) {
            return;
        }
        refreshCurrentWeather();
        refreshForecast();
    }

    /**
     * Creates the StageLoader, queues its texture loads and the first landscape load into
     * glPreloadTask, then completes locationKnownTask.
     */
    private void preloadLandscape() {
        AppModel m = this.getModel();
        Location info = m.getLocation();

        // The selected model location must have its info by now; without it the landscape cannot
        // be resolved, so the launch throws.
        if (info.getInfo() == null) {
            throw new RuntimeException("LocationInfo is null, locationId=" + info.getId() + ", resolvedLocationId=" + info.getResolvedId());
        }

        this.stageHolder = new StageLoader(this);
        this.stageHolder.init();

        TaskQueue task = stageHolder.getStage().getTextureController().requestLoadTask();
        this.glPreloadTask.add(task);
        String id = this.preloadLandscapeId;
        if (id == null) {
            throw new IllegalStateException("myPreloadLandscapeId is null");
        }

        loadLandscape(id, false);

        // The placeholder completes only after both loads are in glPreloadTask, so the child queue
        // cannot finish before them.
        locationKnownTask.done();
    }

    /**
     * Runs on the UI thread after finishSetup. It enables location tracking and shake, marks the
     * main content loaded, dispatches appReadySignal and handles one-time migrations, then either
     * shows a PSI or interstitial page or reloads the landscape and fades out the wait screen.
     */
    private void onLaunchReady() {
        if (BuildFlags.debug) {
            this.onDebugPreload();
        }

        if (isDisposing) return;

        this.locationController.setRunning(true);
        this.locationController.shakeSignal.add(shakeListener);

        boolean shakeEnabled = GeneralOptions.isShakeEnabled();
        this.locationController.setEnabled(shakeEnabled);

        this.isMainLoaded = true;
        appReadySignal.dispatch(null);
        refreshWeatherIfNeeded();

        // Each migration runs once per install; its flag is stored before the digests are
        // discarded. Example: install version code 500 skips the first block (500 is not below
        // 461) and runs the second if regions were not yet upgraded.
        boolean needDiscard = GeneralOptions.getInstallVersionCode() < 461 && !GeneralOptions.isDigestsDiscarded();
        if (needDiscard) {
            GeneralOptions.setDigestsDiscarded();
            discardLocationDigests();
        }

        boolean upgrading = GeneralOptions.getInstallVersionCode() < 535;
        if (upgrading && !GeneralOptions.getWereRegionsUpgraded()) {
            AppLog.log("Upgrading regions");
            GeneralOptions.markRegionsUpgraded();
            discardLocationDigests();
        }

        refreshLocationOptions();

        Options.getRead().onChange.add(optionsChangeListener);

        if (this.role == 1 && !DebugSettings.isInterstitialDisabled()) {
            this.interstitialController = new InterstitialController(this, this.getInterstitialOwner());
            this.interstitialController.start();
        }

        // For role 1 the fragment is cast to MainFragment; a pending intent there suppresses the
        // launch interstitial.
        boolean hasPendingAction = this.role == 1 && (((MainFragment) this.fragment).getPendingIntent() != null);

        // No PSI or interstitial while there is no PSI task, the screen is stopped or paused, or
        // an intent is pending.
        boolean skipInterstitial = (this.psiTask == null) || this.stopped || this.paused || hasPendingAction;
        if (!skipInterstitial) {
            TrialSettings.markPsiChecked();
            // The ready PSI page gets fadeRunnable, so the wait screen fades out when the page is
            // done; returning here skips the landscape reload below.
            if (this.psiTask.isReady()) {
                this.psiTask.show(fadeRunnable);
                return;
            }
            SettingsStore me = App.get().getSettingsStore();
            long paymentTimeoutSec = me.getTimeoutSec("psi_buy_unlimited_timeout_sec");
            if (BuildFlags.fastTimeouts) {
                paymentTimeoutSec = 1000L;
            }
            long interstitialLastTime = TrialSettings.getLastInterstitialTime();
            long now = TimeUtils.now();
            // The interstitial is shown if none was recorded or the timeout has passed. Example:
            // timeout 3600 s and last shown 7200000 ms ago gives now > last + 3600000, so it
            // shows; fastTimeouts sets the timeout to 1000 s.
            boolean showInterstitial = TimeUtils.isUnset(interstitialLastTime) || (now > (interstitialLastTime + paymentTimeoutSec * 1000L));
            if (showInterstitial) {
                InterstitialController interstitialController = this.interstitialController;
                if (interstitialController != null) {
                    interstitialController.showYoInterstitial(fadeRunnable);
                    TrialSettings.markInterstitialShown();
                    return;
                }
            }
        }
        // Reached when no page was shown: the landscape is brought in line with the current
        // selection and the wait screen fades out at once.
        this.reloadLandscape(false);
        this.fadeOutWaitScreen();
    }

    /**
     * Moves to the GL thread and then to the renderer's after-render queue, so the fade starts
     * after a frame has been drawn; every hop rechecks isDisposing.
     */
    private void fadeOutWaitScreen() {
        if (isDisposing) return;

        getThreadController().post(() -> {
            if (isDisposing) return;

            getRenderHolder().getRenderer().afterRenderQueue.add((Runnable) () -> {
                if (isDisposing) return;

                getRenderHolder().waitScreen.fadeOut(waitFinishCallback);
            });
        });
    }

    /**
     * Called once consent is settled, from onGdprFinished.
     */
    private void startBanner() {
        this.bannerController = new BannerController(this);
        this.bannerController.start();
    }

    /**
     * Receives the first detected location, or null when detection failed or was cancelled, stores
     * it in LocationManager, logs analytics and loads "#home".
     */
    private void onFirstLocationKnown(LocationInfo info) {
        if (isDisposing) return;

        isFirstLocationPending = false;
        // The watchdog is restarted only when it is not running and the screen is started, which
        // covers the stop made for the permission dialog.
        boolean reuse = !launchWatchdog.isRunning() && !stopped;
        if (reuse) {
            launchWatchdog.reset();
            launchWatchdog.start();
        }
        AppConfig config = App.get().getAppConfig();
        LocationManager manager = config.getLocationManager();
        String brief;
        if (info == null) {
            brief = "info=null";
        } else {
            brief = "location: " + info.formatTitleWithSubtitle() + ", id=" + info.getId();
        }
        AppLog.log("onFirstLocationKnown(), " + brief);
        manager.addFirstAutoDetectedLocation(info);
        manager.apply();

        Analytics.logEvent("on_first_location_known", null);
        // Whether a fixed home id exists after adding the detected location decides the found or
        // not-found events.
        String geoCheckEvent = manager.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found";
        Analytics.logEvent(geoCheckEvent, null);

        Map<String, String> geoLocationResultParams = new HashMap<>();
        geoLocationResultParams.put("found", BooleanFormat.format(manager.getFixedHomeId() != null));
        Analytics.logEvent("geo_location_result", geoLocationResultParams);

        // Reported as enabled when Play services returns SUCCESS, device geo is available, and on
        // API 23 and later the fine-location permission is granted.
        boolean playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS && IntentLauncher.isGeoLocationAvailable(getContext());
        boolean isPermitted = playServicesAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isPermitted = playServicesAvailable && (this.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED);
        }

        Map<String, String> geoLocationEnabledParams = new HashMap<>();
        geoLocationEnabledParams.put("result", BooleanFormat.format(isPermitted));
        Analytics.logEvent("geo_location_enabled", geoLocationEnabledParams);

        loadLocation("#home");
    }

    /**
     * Used when "#home" is selected but no fixed home exists. It starts IP detection in the
     * background if none is cached or pending, then queues the geo task, the IP task or nothing.
     */
    private void onFirstLocationMissing() {
        LocationManager manager = App.get().getAppConfig().getLocationManager();
        AppLog.log("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + manager.getIpLocationInfo());
        if (manager.getIpLocationInfo() == null && !manager.isIpLocationDetectTaskPending()) {
            manager.startIpLocationDetectTask();
        }
        isFirstLocationPending = true;
        Task2 task = createLocationAutoDetectTask();
        // Without a geo or role 3 detection, the IP detection started above finds the first home.
        if (task == null && manager.isIpLocationDetectTaskPending()) task = createIpLocationTask();
        if (task == null) {
            onFirstLocationKnown(null);
            return;
        }
        // The task joins preloadTask, so launch waits for the first location.
        preloadTask.add(task, true);
    }

    private void onGdprFinished() {
        startBanner();
    }

    /**
     * Runs from App.whenReady, before hostReadyTask completes. It sets up consent, banner and PSI,
     * creates and attaches the GL view, and starts loading the launch, selected or home location.
     */
    private void onHostReady() {
        if (debugEnabled) {
            AppLog.log("App.onHostReady()");
        }

        if (isDisposing) return;

        SettingsStore settings = App.get().getSettingsStore();

        // Consent is managed only in a GDPR region and when the "support_gdpr" setting is true.
        if (AppConfig.isGdprRegion() && settings.getBoolean("support_gdpr")) {
            consentController = new ConsentController(this);
        }

        AdsPolicy adsPolicy = App.get().getAppConfig().getAdsPolicy();
        boolean adsEnabled = adsPolicy.isAdsEnabled();

        if (adsEnabled && !adsPolicy.isPremium() && !AppLog.isTestMode && !AppLog.isDemoMode && !AppConfig.adsDisabled && !DpiConfig.noAds) {
            // With a consent controller, the banner waits for GdprTask to finish; otherwise it
            // starts at once.
            if (consentController != null) {
                consentController.start();
                GdprTask task = new GdprTask(getContext());
                consentTask = task;
                task.onFinishCallback = gdprFinishListener;
                task.start();
            }
            else {
                onGdprFinished();
            }

            if (role == 1
                    && settings.isPsiEnabled()
                    && !GeneralOptions.isUnlimited()
                    && launchInfo.psiAllowed
                    && App.get().isOnline()
            ) {
                long now = TimeUtils.now();
                long paymentTimeoutSec = settings.getTimeoutSec("psi_display_timeout_sec");
                settings.getTimeoutSec("psi_load_timeout_sec");
                long loadAt = TrialSettings.getLastPsiLoadTime();
                if (BuildFlags.fastTimeouts) {
                    loadAt = 1000L;
                }
                // PSI is loaded when no load time is recorded or the display timeout has passed.
                // Example: timeout 86400 s and last load 90000000 ms ago gives now > loadAt +
                // 86400000, so a PsiTask is queued.
                boolean needLoadPsi = TimeUtils.isUnset(loadAt) || now > (loadAt + paymentTimeoutSec * 1000L);

                if (needLoadPsi) {
                    psiTask = new PsiTask(this);
                    preloadTask.add(psiTask, true);
                }
            }
        }

        hostReady = true;
        hostReadySignal.dispatch(null);
        // High accuracy is requested now only if the screen is already resumed; onResume requests
        // it later otherwise.
        if (!paused) {
            requestGeoHighAccuracy();
        }

        AppGlView glView = new AppGlView(this);
        renderHolder.glView = glView;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // -1 means no forced size, so the view keeps MATCH_PARENT.
        int forcedWidth = AppLog.forcedViewWidth;
        if (forcedWidth != -1) {
            params.width = forcedWidth;
        }
        int forcedHeight = AppLog.forcedViewHeight;
        if (forcedHeight != -1) {
            params.height = forcedHeight;
        }
        container.addView(glView, params);

        surfaceCreatedTask = new ManualTask();
        surfaceCreatedTask.setName("Surface Created");
        surfaceCreatedTask.start();
        // The listener is added before the placeholder joins preloadTask; glSurfaceListener
        // completes the placeholder on the UI thread.
        glView.surfaceCreatedSignal.add(glSurfaceListener);
        if (BuildFlags.debug) {
            glView.stageRenderer.setSoundPlayer(soundPlayer);
            glView.setDebugFlags(3);
        }
        Task2 surfaceTask = surfaceCreatedTask;
        if (surfaceTask != null) {
            preloadTask.add(surfaceTask);
        }

        LocationManager manager = App.get().getAppConfig().getLocationManager();
        String selectedId = manager.getSelectedId();
        String locationId = "#home";
        // For role 2 an existing selection is replaced by home.
        if (selectedId != null && RsUtil.equal(role, 2)) {
            manager.selectLocation("#home", true);
        }

        String launchLocationId = launchInfo.locationId;
        // A launch location is selected and applied. If its info is known it loads at once;
        // otherwise a download task joins preloadTask and locationDownloadListener loads the
        // result.
        if (launchLocationId != null) {
            String resolvedId = manager.resolveId(launchLocationId);
            boolean isHome = "#home".equals(launchInfo.locationId);
            manager.selectLocation(launchInfo.locationId, isHome);
            manager.apply();
            if (LocationInfoCollection.geti().getOrNull(resolvedId) != null) {
                loadLocation(launchInfo.locationId);
                return;
            }
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
            request.clientItem = "app";
            Task2 task = new LocationInfoDownloadTask(request, manager);
            task.onFinishSignal.add(locationDownloadListener);
            preloadTask.add(task, true);
            return;
        }

        String currentId = manager.getSelectedId();
        // Home is selected but there is no fixed home, so the first-location flow finds one.
        if ("#home".equals(currentId) && manager.getFixedHomeId() == null) {
            onFirstLocationMissing();
            return;
        }

        long lastActiveTime = GeneralOptions.getLastActiveTime();
        // After more than 120000 ms since the last active time the selection returns to home; 0
        // means no recorded time and keeps the selection. Example: last active 300000 ms ago, so
        // home is selected.
        if (lastActiveTime != 0L && TimeUtils.now() - lastActiveTime > 120000L) {
            manager.selectLocation("#home", true);
            manager.apply();
        } else {
            locationId = currentId;
        }
        loadLocation(locationId);
    }

    /**
     * Reapplies the weather day limit and redraws the stage view on the GL thread.
     */
    private void onAdsPolicyChange() {
        applyWeatherLimit();
        getThreadController().post(() -> {
            if (isDisposing) return;

            getRenderHolder().stageView.invalidate();
        });
    }

    /**
     * Runs on the GL thread. A different location starts selectLocation. The same location with a
     * select still running waits for that task. Otherwise the landscape is reselected when forced
     * or when its normalised id differs from the one shown or being selected.
     */
    private void onLocationMaybeChanged(String locationId, String landscapeId, boolean forceReload, boolean useWeatherFadeIn) {
        App.get().getAppConfig().getLocationManager();
        String id = getModel().getLocation().getId();
        SelectLocationTask selectTask = this.selectLocationTask;
        // A running select task's target counts as the current location, so repeated calls during
        // a switch do not start a second select.
        boolean sameLocation = RsUtil.equal(selectTask != null ? selectTask.getAbstractId() : id, locationId);
        if (!sameLocation) {
            selectLocation(locationId, useWeatherFadeIn);
            return;
        }

        if (this.selectLocationTask != null) {
            return;
        }

        String currentLandscapeId = getRenderHolder().stageView.yoStage.getLandscape().info.getId();
        YoStageLandscapeSelectTask selectLandscapeTask = this.landscapeSelectTask;
        String shownLandscapeId = selectLandscapeTask != null ? selectLandscapeTask.getLandscapeId() : currentLandscapeId;
        if (forceReload || !RsUtil.equal(LandscapeInfo.normalizeId(shownLandscapeId), LandscapeInfo.normalizeId(landscapeId))) {
            startLandscapeSelect(landscapeId, useWeatherFadeIn);
        }
    }

    /**
     * Records the location, opens landscapeWatchTask in preloadTask, resolves the landscape id and
     * posts glOnLocationKnown to the GL thread.
     */
    private void loadLocation(String locationId) {
        this.pendingLocationId = locationId;
        landscapeWatchTask = new ManualTask();
        landscapeWatchTask.setName("Load Landscape watcher");
        if (preloadTask == null && BuildFlags.isStrict) {
            throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + isDisposing);
        }
        preloadTask.add(landscapeWatchTask);
        // Started before the landscape resolves, so preloadTask stays open until loadLandscape's
        // finish callback completes this placeholder.
        landscapeWatchTask.start();

        LandscapeResolver resolver = App.get().getLandscapeResolver();
        String landscapeId = resolver.resolveLandscapeId(this.pendingLocationId);
        // For "#random" the random pick is refreshed first, so resolveRandomLandscape below
        // returns a concrete id.
        if ("#random".equals(landscapeId)) {
            resolver.getRandomLocations().refresh();
        }
        preloadLandscapeId = resolver.resolveRandomLandscape(landscapeId);
        // Without a GL thread nothing is posted; glSurfaceListener calls glOnLocationKnown itself
        // when it sees pendingLocationId.
        if (getThreadController() != null) {
            getThreadController().post(() -> {
                if (isDisposing) return;

                glOnLocationKnown();
            });
        }
    }

    /**
     * Handles the known location once per controller: it selects pendingLocationId in the model on
     * the UI thread and, in the callback, calls preloadLandscape.
     */
    private void glOnLocationKnown() {
        if (locationKnownHandled) {
            ErrorReporter.report(new IllegalStateException("glOnLocationKnown() is already called"));
            return;
        }
        locationKnownHandled = true;
        if (isDisposing) return;

        App.get().uiThread.enqueue(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (isDisposing) return null;

                model.getLocation().select(pendingLocationId, new rs.lib.mp.Callback() {
                    @Override
                    public void run() {
                        if (isDisposing) return;

                        preloadLandscape();
                    }
                });
                return null;
            }
        });
    }

    /**
     * Installs the UI atlas in GlContext and the progress renderer, creates font styles, shows the
     * progress page for pendingLocationId, and signals uiReady after the next render.
     */
    private void onUiPreloadFinish() {
        WaitScreen waitScreen = getRenderHolder().waitScreen;
        if (debugEnabled) {
            AppLog.log("glOnUiPreloadFinish, myUiPreloadTask.isCancelled()=" + uiPreloadTask.isCancelled());
        }
        if (uiPreloadTask.isCancelled()) return;

        GlContext.get().uiAtlas = uiPreloadTask.getUiAtlas();
        TextureAtlas library = uiPreloadTask.getUiAtlas();
        Stage stage = getRenderHolder().getStage();
        ((ProgressRenderer) stage.getUiRenderer()).setAtlas(library);
        boolean verbose = BuildFlags.debug;

        // The atlas reference is already held elsewhere; nulling uiPreloadTask also tells
        // preloadFinishListener that the UI preload succeeded.
        uiPreloadTask.release();
        uiPreloadTask = null;

        FontManager fontManager = renderHolder.getStage().getFontManager();
        FontStyles fontStyleProvider = new FontStyleProvider(fontManager);

        fontManager.setStyles(fontStyleProvider);

        waitScreen.mediumFontStyle = fontStyleProvider.getMediumStyle();
        waitScreen.smallFontStyle = fontStyleProvider.getSmallStyle();
        waitScreen.temperatureFontStyle = fontStyleProvider.getTemperatureStyle();

        ProgressWaitPage a = waitScreen.requestProgressPage();
        App.get().uiThread.enqueue(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (isDisposing) return null;
                a.selectLocation(pendingLocationId);

                return null;
            }
        });
        waitScreen.setPage(a);

        // Background colour 0 replaces the colour set when the surface was created, now that the
        // wait page is drawn.
        getRenderHolder().getStage().setBackgroundColor(0);


        getRenderHolder().getRenderer().afterRenderQueue.add((Runnable) () -> {
            App.get().uiThread.runLater(() -> {
                if (isDisposing) return null;

                uiReadySignal.dispatch(null);
                return null;
            });
        });
    }

    private void releaseGeoHighAccuracy() {
        App.get().getAppConfig().getLocationManager().getGeoLocationMonitor().releaseHighAccuracy();
    }

    private void requestGeoHighAccuracy() {
        App.get().getAppConfig().getLocationManager().getGeoLocationMonitor().requestHighAccuracy();
    }

    public boolean isDisposing() {
        return this.isDisposing;
    }

    /**
     * Marks the screen started even when it already was, restarts the watchdog unless the first
     * location is still pending, and starts content once preload is over.
     */
    public void onStart() {
        if (debugEnabled) {
            AppLog.log("App.onStart()");
        }
        if (!stopped) {
            AppLog.warn("App.onStart(), already started");
        }
        stopped = false;
        startSignal.dispatch(null);
        if (launchWatchdog != null && !isFirstLocationPending) {
            launchWatchdog.reset();
            launchWatchdog.start();
        }
        if (!isPreloading && !isDisposing) {
            startContent();
        }
    }

    public void onViewAttached(View view) {
    }

    public boolean hasNativeWindowOpen() {
        return this.nativeWindowCount > 0;
    }

    /**
     * Marks the screen stopped, stops the watchdog and stops content once preload is over; a
     * duplicate call only warns.
     */
    public void onStop() {
        if (debugEnabled) {
            AppLog.log("App.onStop()");
        }
        if (stopped) {
            AppLog.warn("App.onStop(), already stopped");
        }
        stopped = true;
        stopSignal.dispatch(null);
        if (launchWatchdog != null) {
            launchWatchdog.stop();
        }
        if (!isPreloading && !isDisposing) {
            stopContent();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isPreloading() {
        return this.isPreloading;
    }

    /**
     * Called first in finishSetup on the GL thread.
     */
    protected abstract void clearRenderState();

    /**
     * Preload is deferred by three nested runLater hops so that it starts only after the UI thread
     * has drained several rounds of pending work. isPreloading is set at once, so onStart/onStop
     * skip content start/stop until afterPreload clears it.
     */
    public void beginPreload(ViewGroup container) {
        this.isPreloading = true;
        App.get().uiThread.runLater(() -> {
            App.get().uiThread.runLater(() -> {
                App.get().uiThread.runLater(() -> {
                    beginPreloadInternal(container);
                    return null;
                });
                return null;
            });
            return null;
        });
    }

    public boolean isMainLoaded() {
        return isMainLoaded;
    }

    /**
     * Must run on the GL thread. It builds a landscape load for the stage, queues it in
     * glPreloadTask while preload is running or starts it directly afterwards, and updates the
     * progress page.
     */
    public void loadLandscape(String id, boolean isPreview) {
        getThreadController().assertThread();

        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(this.stageHolder.getStage(), id);
        task.onFinishCallback = (Task2.FinishCallback) e -> {
            boolean success = e.getTask().isSuccess();
            // The stage is marked as previewing only for a preview load that succeeded.
            stageHolder.getStage().landscapePreview = isPreview && success;
            App.get().uiThread.runLater(() -> {
                if (isDisposing) return null;
                // Completes the watch placeholder from loadLocation on the UI thread, so
                // preloadTask can finish.
                landscapeWatchTask.done();
                landscapeWatchTask = null;
                return null;
            });
        };
        landscapeLoadTask = task;

        // During launch the task becomes a child of glPreloadTask, so afterPreload finds it
        // finished.
        if (!glPreloadTask.isFinished()) {
            glPreloadTask.add(task);
        } else {
            task.start();
        }

        ProgressWaitPage a = getRenderHolder().waitScreen.getProgressPage();
        if (a != null) {
            App.get().uiThread.enqueue(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    if (isDisposing) return null;
                    a.selectLocation(pendingLocationId);
                    return null;
                }
            });
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Created on first use and kept until the controller is dropped; getLandscapeHelper follows
     * the same pattern.
     */
    public SettingsHelper getSettingsHelper() {
        if (settingsHelper == null) {
            settingsHelper = new SettingsHelper(this);
        }
        return settingsHelper;
    }

    public LandscapeHelper getLandscapeHelper() {
        if (landscapeHelper == null) {
            landscapeHelper = new LandscapeHelper(this);
        }
        return landscapeHelper;
    }

    public void onNativeWindowClosed() {
        afterNativeWindowClosed(true);
    }

    /**
     * Called on the UI thread. It lowers the window count, clamps it at 0 and reports when it
     * dropped below zero, then, if asked, resumes the stage on the GL thread. Example: count 0 and
     * one close gives -1, a report, and 0.
     */
    public void afterNativeWindowClosed(boolean refreshStage) {
        if (debugEnabled) {
            AppLog.log("App.afterNativeWindowClosed(), myNativeWindowCounter=" + nativeWindowCount);
        }

        App.get().uiThread.assertThread();
        nativeWindowCount--;
        if (nativeWindowCount < 0) {
            ErrorReporter.putValue("myNativeWindowCounter", nativeWindowCount);
            ErrorReporter.report(new IllegalStateException("myNativeWindowCounter < 0"));
            nativeWindowCount = 0;
        }
        nativeWindowClosedSignal.dispatch(null);

        if (getThreadController() == null) return;

        getThreadController().post(() -> {
            if (!refreshStage || (stageHolder == null)) {
                return;
            }
            stageHolder.requestResume();
        });
    }

    /**
     * Allowed only while the count is 0. The stage gets one requestPause per window, so each later
     * afterNativeWindowClosed(true) issues one matching requestResume. Example: count 2 gives two
     * pauses.
     */
    public void setNativeWindowCount(int count) {
        if (nativeWindowCount != 0) {
            ErrorReporter.putInt("myNativeWindowCounter", nativeWindowCount);
            throw new IllegalStateException("myNativeWindowCounter is not 0");
        }
        nativeWindowCount = count;
        nativeWindowSignal.dispatch(null);
        getThreadController().post(() -> {
            AppLog.log("requesting pause, count=" + count);
            if (stageHolder != null) {
                for (int i = 0; i < count; i++) {
                    stageHolder.requestPause();
                }
            }
        });
    }

    public abstract void setWindowMode(int windowMode);

    /**
     * Read by onHostReady, onLaunchReady and createLocationAutoDetectTask.
     */
    public void setRole(int role) {
        this.role = role;
    }

    private void onDebugPreload() {
    }

    /**
     * Resolves the landscape for the selected location, keeps the random-change listener only
     * while resumed on a "#random" landscape, and lets onLocationMaybeChanged on the GL thread
     * decide whether to switch.
     */
    public void reloadLandscape(boolean useWeatherFadeIn) {
        if (AppLog.isDemoMode || AppLog.isTestMode) {
            return;
        }
        AppConfig config = App.get().getAppConfig();
        LocationManager lm = config.getLocationManager();
        String locationId = lm.getSelectedId();
        LandscapeResolver resolver = App.get().getLandscapeResolver();
        String landscapeId = resolver.resolveLandscapeId(locationId);
        RandomLandscapeController rlc = resolver.getRandomLocations();
        boolean listenerSet = rlc.changeSignal.has(randomLandscapeListener);
        if (("#random".equals(landscapeId)) && !paused) {
            if (!listenerSet) {
                rlc.changeSignal.add(randomLandscapeListener);
            }
            rlc.refresh();
        } else {
            if (listenerSet) {
                rlc.changeSignal.remove(randomLandscapeListener);
            }
        }
        String id = resolver.resolveRandomLandscape(landscapeId);

        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        // A landscape waiting for redownload has its flag cleared here and is passed on as
        // forceReload, so it is reloaded even when its id is unchanged.
        boolean huntingLandscape = info != null && info.isRedownloadPending();

        String resolvedId = id;

        if (huntingLandscape) {
            info.setRedownloadPending(false);
        }
        if (getThreadController() == null) return;
        getThreadController().post(new RsRunnable() {
            @Override
            public void run() {
                if (isDisposing) return;
                onLocationMaybeChanged(locationId, resolvedId, huntingLandscape, useWeatherFadeIn);
            }
        });
    }

    /**
     * Main thread only and not during preload. It stores the landscape on the model location,
     * remembers it when LandscapeFilter allows, and starts the switch on the GL thread.
     */
    public void selectLandscape(String id, boolean useWeatherFadeIn) {
        RsUtil.assertMainThread();
        if (this.isPreloading) {
            throw new IllegalStateException("still preloading");
        }
        if (id == null) return;

        // Ids starting with "content" are rejected unless AppLog.allowContentLandscapes is set.
        if (!AppLog.allowContentLandscapes && id.startsWith("content")) {
            throw new IllegalArgumentException("content landscape is NOT supported at this level");
        }

        AppModel m = getModel();
        Location location = m.getLocation();
        location.mainSelectLandscape(id);

        if (LandscapeFilter.shouldRemember(id)) {
            GeneralOptions.setLastLandscapeId(id);
        }
        getThreadController().post(() -> {
            if (isDisposing) return;

            startLandscapeSelect(id, useWeatherFadeIn);
        });
    }

    /**
     * reset followed by start restarts the 60 s countdown after which resetToHomeListener returns
     * to home.
     */
    public void restartGlTimer() {
        this.resetToHomeTimer.reset();
        this.resetToHomeTimer.start();
    }

    /**
     * Cancels any landscape still loading. A select already running for the same id is returned as
     * it is; a different one is cancelled and replaced. The new task runs through
     * landscapeManager's task runner.
     */
    public YoStageLandscapeSelectTask startLandscapeSelect(String id, boolean useWeatherFadeIn) {
        if (this.isPreloading) {
            throw new IllegalStateException("still preloading");
        }
        if (landscapeLoadTask != null) {
            landscapeLoadTask.cancel();
            landscapeLoadTask = null;
        }

        if (this.landscapeSelectTask != null) {
            if (RsUtil.equal(this.landscapeSelectTask.getLandscapeId(), id)) {
                return this.landscapeSelectTask;
            } else {
                this.landscapeSelectTask.cancel();
            }
        }

        YoStage stage = this.renderHolder.stageView.yoStage;
        this.landscapeSelectTask = new YoStageLandscapeSelectTask(stage, id);
        this.landscapeSelectTask.onFinishCallback = (Task2.FinishCallback) e -> {
            this.landscapeSelectTask.dispose();
            this.landscapeSelectTask = null;
        };

        this.landscapeManager.getTaskRunner().run(this.landscapeSelectTask, useWeatherFadeIn);
        return this.landscapeSelectTask;
    }

    /**
     * Restarts the 60 s countdown whose tick sends sessionWatcher a tick on the GL thread.
     */
    public void restartContentTimer() {
        this.contentTimer.reset();
        this.contentTimer.start();
    }

    /** The content timer runs from the user's interaction until a minute after the last one. */
    public boolean isContentTimerRunning() {
        return contentTimer != null && contentTimer.isRunning();
    }

    /**
     * Runs on the GL thread after preload. It cancels any pending landscape load and previous
     * selection, runs a SelectLocationTask for the id unless it is already the model location, and
     * shows it on the progress page.
     */
    public void selectLocation(String id, boolean preloadOnly) {
        getThreadController().assertThread();
        if (this.isPreloading) {
            throw new IllegalStateException("still preloading");
        }

        if (landscapeLoadTask != null) {
            landscapeLoadTask.cancel();
            landscapeLoadTask = null;
        }

        if (id == null) {
            AppLog.warn("atomicSelectLocation(), locationId=null, skipped");
            return;
        }
        Location location = getModel().getLocation();
        // The same id returns early, so no task starts and the previous select task keeps running.
        if (RsUtil.equal(id, location.getId())) {
            // skip when location is already selected
            return;
        }

        RenderHolder holder = this.getRenderHolder();
        YoStage stage = holder.stageView.yoStage;

        SelectLocationTask task = new SelectLocationTask(stage, id);

        Task2 previousTask = selectLocationTask;
        if (previousTask != null) {
            previousTask.cancel();
        }

        selectLocationTask = task;
        task.onFinishCallback = selectLocationFinishListener;

        landscapeManager.getTaskRunner().run(task, preloadOnly);

        ProgressWaitPage a = holder.waitScreen.requestProgressPage();
        App.get().uiThread.enqueue(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (isDisposing) return null;
                a.selectLocation(id);
                return null;
            }
        });
    }

    /**
     * Stops the reset-to-home countdown; the timer remains for restartGlTimer to reuse.
     */
    public void disposeGlTimer() {
        this.resetToHomeTimer.stop();
    }

    public void beforeNativeWindowOpen() {
        beforeNativeWindowOpen(true);
    }

    /**
     * Stops the content timer; restartContentTimer can start it again.
     */
    public void disposeContentTimer() {
        this.contentTimer.stop();
    }

    /**
     * Called on the UI thread. It raises the window count and, if asked, pauses the stage on the
     * GL thread.
     */
    public void beforeNativeWindowOpen(boolean refreshStage) {
        if (debugEnabled) {
            AppLog.log("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCount);
        }

        App.get().uiThread.assertThread();
        nativeWindowCount++;
        nativeWindowSignal.dispatch(null);

        getThreadController().post(() -> {
            if (debugEnabled) {
                AppLog.log("App.beforeNativeWindowOpen(), before requestPause()");
            }

            if (isDisposing) return;
            if (!refreshStage || (stageHolder == null)) {
                return;
            }
            stageHolder.requestPause();
        });
    }

    /**
     * Forces current and forecast weather to reload for the model location, which must already
     * have a main id.
     */
    public void refreshWeather() {
        Location location = this.getModel().getLocation();
        if (location.getMainId() == null) {
            throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + this.isDisposing);
        }

        LocationWeather weather = location.weather;

        weather.current.loadWeather(true);
        weather.forecast.loadWeather(true);

        // While the static isStopped flag is set, current weather is reloaded now and every 5000
        // ms after through postDelayed on the GL thread.
        if (isStopped && weatherRunnable == null) {
            weatherRunnable = new Runnable() {
                @Override
                public void run() {
                    weather.current.loadWeather(true);
                    getThreadController().postDelayed(() -> {
                        run();
                        return null;
                    }, 5000L);
                }
            };
            weatherRunnable.run();
        }
    }

    /**
     * Tears the controller down in order: disposing flag, watchdog, GL thread, tasks, timers,
     * controllers, listeners, GL resources, stage, render holder and model.
     */
    public void dispose() {
        if (debugEnabled) {
            AppLog.log("App.dispose(), this=" + this);
        }
        // Set first, so every runnable already posted to either thread returns on its isDisposing
        // check.
        this.isDisposing = true;
        if (launchWatchdog != null) {
            launchWatchdog.stop();
            launchWatchdog = null;
        }
        RenderHolder renderHolder = this.renderHolder;
        // No render holder means beginPreloadInternal never ran, so nothing beyond the watchdog
        // was created.
        if (renderHolder == null) return;
        AppGlView glView = renderHolder.glView;
        ThreadController threadController = (glView != null) ? glView.getThreadController() : null;

        // The GL thread controller is stopped before anything it uses is released, so no later GL
        // runnable touches disposed objects.
        if (threadController != null) {
            threadController.stop(true);
        }

        if (preloadTask != null) {
            preloadTask.cancel();
            preloadTask = null;
        }

        if (this.contentTimer != null) {
            this.contentTimer.getTickSignal().remove(sessionTickListener);
            this.contentTimer.stop();
            this.contentTimer = null;

            this.resetToHomeTimer.getTickSignal().remove(resetToHomeListener);
            this.resetToHomeTimer.stop();
            this.resetToHomeTimer = null;
        }

        if (this.selectLocationTask != null) {
            selectLocationTask.cancel();
            selectLocationTask = null;
        }

        if (landscapeLoadTask != null) {
            landscapeLoadTask.cancel();
            landscapeLoadTask = null;
        }

        if (this.landscapeSelectTask != null) {
            this.landscapeSelectTask.cancel();
            this.landscapeSelectTask = null;
        }

        if (this.consentController != null) {
            this.consentController.dispose();
            this.consentController = null;
        }

        if (this.bannerController != null) {
            this.bannerController.dispose();
            this.bannerController = null;
        }

        if (this.interstitialController != null) {
            this.interstitialController.dispose();
            this.interstitialController = null;
        }

        if (interstitialOwner != null) {
            interstitialOwner.dispose();
            interstitialOwner = null;
        }

        if (this.locationController != null) {
            this.locationController.shakeSignal.removeListener(shakeListener);
            this.locationController.setRunning(false);
            this.locationController = null;
        }

        App.get().getAppConfig().getAdsPolicy().changeSignal.removeListener(adsPolicyChangeListener);

        RandomLandscapeController rlc = App.get().getLandscapeResolver().getRandomLocations();
        if (rlc.changeSignal.has(randomLandscapeListener)) {
            rlc.changeSignal.remove(randomLandscapeListener);
        }

        if (Options.getRead().onChange.has(optionsChangeListener)) {
            Options.getRead().onChange.removeListener(optionsChangeListener);
        }
        if (this.landscapeManager != null) {
            this.landscapeManager.dispose();
        }

        if (this.soundPlayer != null) {
            this.soundPlayer.dispose();
            this.soundPlayer = null;
        }

        // Font styles were created by onUiPreloadFinish and are disposed before the GL context
        // goes.
        if ((this.renderHolder != null) && (this.renderHolder.getStage() != null)) {
            FontManager fontManager = this.renderHolder.getStage().getFontManager();
            if (fontManager.getStyles() != null) {
                fontManager.getStyles().dispose();
            }
        }

        if (tutorialTask != null) {
            TextureAtlas atlas = tutorialTask.getAtlas();
            if (atlas != null) {
                atlas.release();
            }
            tutorialTask = null;
        }

        if (glContext != null) {
            glContext.dispose();
            glContext = null;
        }

        // The stage is disposed directly only when no stage view holds it.
        if (this.stageHolder != null) {
            DisplayObject stage = this.stageHolder.getStage();
            this.stageHolder.dispose();
            this.stageHolder = null;
            if (this.renderHolder.stageView == null) {
                stage.dispose();
            }
        }

        if (this.renderHolder != null) {
            this.renderHolder.waitScreen = null;
            this.renderHolder.dispose();
            this.renderHolder = null;
        }
        if (this.model != null) {
            AppModel model = this.model;
            model.getLocation().onChange.remove(locationDeltaListener);
            SessionWatcher watcher = sessionWatcher;
            watcher.dispose();
            sessionWatcher = null;
            this.model.dispose();
            this.model = null;
        }

        this.landscapeManager = null;

        // With fastTimeouts, and while the app is not finishing, a later UI turn logs any bitmaps
        // or pixel buffers still held.
        App.get().uiThread.runLater(() -> {
            if (BuildFlags.fastTimeouts && !App.get().isFinishing()) {
                if (BitmapManager.get().hasItems()) {
                    AppLog.log("BitmapManager...\n" + BitmapManager.get().dump());
                    ErrorReporter.putString("items", BitmapManager.get().dump());
                    AppLog.warn("App.dispose() Items left in BitmapManager");
                }
                if (PixelBuffers.count() > 0L) {
                    AppLog.log("PixelBuffer.keys...\n" + PixelBuffers.dumpKeys());
                    ErrorReporter.putString("buffers", PixelBuffers.dumpKeys());
                    AppLog.warn("App.dispose() Pixel buffers left in memory.");
                }
            }

            return null;
        });

        this.context = null;
    }

    public LocationSelectController getLocationController() {
        return this.locationController;
    }

    /**
     * Null when no fragment is set.
     */
    public Activity getActivity() {
        Fragment f = fragment;
        if (f == null) return null;
        return f.getActivity();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Returns the StageHelper kept in landscapeManager.
     */
    public StageHelper getTaskQueue() {
        return this.landscapeManager;
    }

    public Fragment getFragment() {
        return this.fragment;
    }

    public ConsentController getConsentController() {
        return this.consentController;
    }

    /**
     * Null until onHostReady creates the GL view and after dispose; callers that may run in those
     * windows check for null.
     */
    public ThreadRunner getThreadController() {
        if (renderHolder == null) return null;

        AppGlView glView = renderHolder.glView;
        if (glView == null) {
            return null;
        }
        return glView.getThreadController();
    }

    public InterstitialController getInterstitialController() {
        return interstitialController;
    }

    /**
     * Created on first use; onLaunchReady passes it to the interstitial controller, and dispose
     * releases it.
     */
    public InterstitialOwner getInterstitialOwner() {
        if (interstitialOwner == null) {
            interstitialOwner = new InterstitialOwner(this);
        }

        return interstitialOwner;
    }

    public AppModel getModel() {
        return model;
    }

    public void onCreate() {
        if (debugEnabled) {
            AppLog.log("App.onCreate()");
        }
    }

    public SessionWatcher getSessionWatcher() {
        return sessionWatcher;
    }

    public int getNativeWindowCount() {
        return nativeWindowCount;
    }

    public int getRole() {
        return role;
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public RenderHolder getRenderHolder() {
        return renderHolder;
    }

    /**
     * Marks the screen paused. It releases geo high accuracy once the host is ready and drops the
     * random-landscape listener; a duplicate call warns and returns without repeating these steps.
     */
    public void onPause() {
        if (AppController.debugEnabled) {
            AppLog.log("App.pause()");
        }
        if (paused) {
            AppLog.warn("App.pause(), already paused");
            return;
        }
        paused = true;
        pauseSignal.dispatch(null);
        if (hostReady) {
            releaseGeoHighAccuracy();
        }
        RandomLandscapeController rlc = App.get().getLandscapeResolver().getRandomLocations();
        if (rlc.changeSignal.has(randomLandscapeListener)) {
            rlc.changeSignal.remove(randomLandscapeListener);
        }
    }

    public void notifyInit() {
        this.initSignal.dispatch(null);
    }

    /**
     * Marks the screen resumed, clears an interstitial deadline that has passed, requests geo high
     * accuracy once the host is ready, reloads the landscape after preload, and refreshes weather
     * once main content has loaded.
     */
    public void onResume() {
        if (debugEnabled) {
            AppLog.log("App.resume(), myIsPreloadig=" + this.isPreloading);
        }

        if (!paused) {
            AppLog.warn("App.resume(), already resumed");
        }

        paused = false;
        resumeSignal.dispatch(null);
        if (this.interstitialDeadline != -1 && TimeUtils.now() > this.interstitialDeadline) {
            this.interstitialDeadline = -1;
        }
        if (hostReady) {
            requestGeoHighAccuracy();
        }

        if (!isPreloading) {
            reloadLandscape(false);
        }

        boolean refreshWeather = isMainLoaded;

        if (refreshWeather) {
            refreshWeatherIfNeeded();
        }
    }

    /**
     * Any launch intent clears the deadline; an interstitial intent sets it 5 * 60 * 1000 = 300000
     * ms from now.
     */
    public void onLaunchIntent(Intent intent) {
        this.interstitialDeadline = -1;
        boolean showInterstitial = IntentUtils.isInterstitialIntent(intent);
        if (showInterstitial) {
            this.interstitialDeadline = TimeUtils.now() + (5 * 60 * 1000);
        }
    }

    /**
     * Implemented by subclasses; the callback receives the permission results.
     */
    public abstract void requestLocationPermission(PermissionCallback callback);

    /**
     * Used by createGeoDetectComposite, whose callback completes firstLocationPermissionTask.
     */
    public abstract void requestPermissions(String[] permissions, PermissionCallback callback);
}
