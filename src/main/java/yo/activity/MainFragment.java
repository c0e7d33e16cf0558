/*
 * Drives the app's main screen. View creation builds an AppController that preloads the stage and
 * model, along with a set of helper controllers, and the fragment forwards lifecycle calls,
 * intents, activity results and permission results to them. Until the controller's app-ready
 * signal fires, incoming intents, activity results, alarm events and launch input wait in pending
 * fields, and onAppReady replays them. A busy count tracks native screens opened over the stage,
 * so pausing stops the stage and model only when none is open. Work moves between the GL thread
 * queue and the main thread controller, and queued callbacks check the disposed flag that teardown
 * sets.
 */
package yo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.deskclock.AlarmInitReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import platform.android.AnalyticsEvents;
import core.lib.RsSystemContext;
import app.core.AppLog;
import lib.android.DeviceInfo;
import platform.android.file.FilePurgeManager;
import platform.android.system.util.AndroidUtil;
import platform.android.system.util.PermissionUtil;
import core.radar.map.tiles.LocationCategory;

import app.ActivityInitializer;
import app.core.ui.BaseFragment;
import app.weather.service.data.server.YoServer;
import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherManager;
import app.main.ActivityRouter;
import app.main.PermissionCallback;
import app.main.PermissionRequester;
import app.main.controller.AppView;
import app.main.controller.ContentController;
import app.main.model.AppModel;
import app.main.view.StageSurface;
import app.main.view.screen.MainScreen;
import app.main.view.screen.StationsPanel;
import app.ui.anim.fade.FadeOut;

import rs.lib.mp.Analytics;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.BuildFlags;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.file.MimeUtils;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;
import rs.lib.util.RsUtil;

import yo.activity.guide.GuideController;
import yo.activity.guide.GuideItem;
import yo.activity.guide.NewLandscapesGuideItem;
import yo.alarm.AlarmController;
import yo.alarm.lib.event.AlarmEvent;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.App;
import yo.host.LocationPermissionWizard;
import yo.host.StorageAccessDialog;
import yo.host.config.RemoteConfig;
import yo.host.controller.Dialogs;
import yo.host.controller.RateController;
import yo.host.controller.photo.PhotoTaskController;
import yo.host.controller.search.SearchPanel;
import yo.host.core.AdsPolicy;
import yo.host.core.AppConfig;
import yo.host.core.PlatformInfo;
import yo.host.settings.GeneralOptions;
import yo.host.settings.NotificationOptions;
import yo.host.settings.SkyEraserOptions;
import yo.host.settings.SoundOptions;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.content.info.ContentInfo;
import yo.host.ui.landscape.content.info.ContentInfoReader;
import yo.host.ui.landscape.importer.LandscapeImportTask;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.event.OpenActivityEvent;
import yo.host.ui.location.organizer.event.PermissionRequestEvent;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.weather.ReportWeatherDialogFragment;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.landscape.NativeLandscapeIds;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.radar.RadarActivity;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.view.ProgressView;

public class MainFragment extends BaseFragment {
    /**
     * Gates verbose lifecycle and result logging; nothing else reads it here.
     */
    public static boolean debugEnabled;
    /**
     * When true, the lifecycle methods return early without creating any controller, and
     * onCreateView returns the bare inflated layout.
     */
    private static boolean headless;
    /**
     * 600000 ms, ten minutes. recordSession counts a new session when the last stop is older than
     * this. For example, a start 11 minutes after the last stop is a new session, while a start 5
     * minutes after it is not.
     */
    private static long sessionGapMillis = 600000L;
    /**
     * Alarm that started before the app was ready. onAppReady replays it to alarmHandler, and
     * onStop drops it.
     */
    private AlarmEvent pendingAlarmEvent;
    private MenuController menuController;
    protected AppController appController;
    private RelativeLayout mainLayout;
    /**
     * True when onCreate got no saved state; only then does onCreateView pass the launch intent to
     * handleIntent.
     */
    private boolean firstCreate;
    /**
     * Saved state kept from onCreate so the location organizer, which is built later in
     * onAppReady, can restore itself from it.
     */
    private Bundle savedState;
    /**
     * Launch input parsed by onNewIntent. checkBilling applies and clears it once the app is ready
     * and resumed.
     */
    private AppReadyInput pendingAppReadyInput;
    /**
     * Intent received before app ready; onAppReady handles it and then clears it. A later intent
     * arriving before ready replaces an earlier one.
     */
    private Intent pendingIntent;
    /**
     * Activity result received before app ready, which onAppReady replays with resume=false. Only
     * the latest one is kept.
     */
    private PendingActivityResult pendingActivityResult;
    /**
     * The landscape select task in flight. Each new selection cancels a running one before
     * replacing it, so only the latest choice reaches the stage.
     */
    private YoStageLandscapeSelectTask landscapeSelectTask;
    /**
     * Last seen orientation, compared in onConfigurationChanged so that only a real orientation
     * change dispatches orientationEvents.
     */
    private int orientation;
    private GuideController guideController;
    private ShareController shareController;
    private WidgetController widgetController;
    private DialogController dialogController;
    /**
     * When set, the next onResume shows the dialog controller's pending dialogs once and clears
     * the flag.
     */
    private boolean pendingResume;
    private RateController rateController;
    private TutorialController tutorialController;
    private DialogQueue dialogQueue;
    private ContentController contentController;
    private LandscapeHelper landscapeHelper;
    private AlarmHandler alarmHandler;
    private LocationSearchController locationOrganizer;
    private AlarmSync alarmSync;
    private ActivityRouter activityResultRouter;
    private SearchPanel searchController;
    private PhotoTaskController photoTaskController;
    private SearchHandler searchHandler;
    private ExitAdController exitAdController;
    private BillingHelper billingHelper;
    private RequestDialog updateRequester;
    private PermissionRequester permissionRequester;
    private LocationPermissionWizard myLocationPermissionWizard;
    private ActivityInitializer analytics;
    /**
     * Read from the saved state. restoreSearchState reopens the location organizer when it is set,
     * then clears it.
     */
    private boolean searchWasOpened;
    /**
     * Five-second timer created in onCreateView; each tick refreshes the system UI. Stage touches
     * restart it, so the tick comes five seconds after the last touch.
     */
    private Timer refreshTimer;
    /**
     * Cached main LocationInfo, read on the main thread through getMainLocation. The location
     * delta listener replaces it when location info changes.
     */
    private LocationInfo mainLocation;
    private ProgressView progressView;
    /**
     * Registered in onStart and removed in onStop. Each alarm puts the host into alarm window
     * mode. A ready app passes the event on at once; otherwise the event is stored for onAppReady.
     */
    private EventListener<AlarmEvent> alarmListener = new EventListener<AlarmEvent>() {
        @Override
        public void onEvent(AlarmEvent event) {
            AppLog.logFormatted("MainFragment", "onAlarmStarted id=%d, appReady=%b", event.id, MainFragment.this.appReady);
            if (!MainFragment.this.getHostActivity().isAlarmWindowMode()) {
                MainFragment.this.getHostActivity().enterAlarmWindowMode();
            }
            if (MainFragment.this.appReady) {
                MainFragment.this.alarmHandler.onAlarmStarted(event);
                return;
            }
            // The event is not stored when the pending intent is itself an alarm trigger, because
            // that intent reaches alarmHandler.handleIntent once the app is ready.
            if (MainFragment.this.pendingIntent == null
                    || !"com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(MainFragment.this.pendingIntent.getAction())) {
                AppLog.logTagged("MainFragment", "onAlarmStarted: setting as pending");
                MainFragment.this.pendingAlarmEvent = event;
            }
        }
    };
    private EventListener hideSplashListener = (EventListener<Event>) event -> hideSplash();
    private EventListener refreshLocationListener = (EventListener<Event>) event -> refreshLocationState();
    private EventListener appReadyListener = (EventListener<Event>) event -> onAppReady();
    /**
     * Organizer permission requests go through requestPermissions, so they use request code 2 of
     * the shared permissionRequester.
     */
    private EventListener permissionRequestListener = (EventListener<Event>) event -> {
        PermissionRequestEvent request = (PermissionRequestEvent) event;
        requestPermissions(request.permissions, request.callback);
    };
    private EventListener<Event> openActivityListener = event -> openOrganizerActivity((OpenActivityEvent) event);
    /**
     * Applies the organizer's choice: the chosen id, whether home was chosen, and whether the
     * recents changed and need applying.
     */
    private EventListener<Event> locationFinishListener = event -> {
        LocationSearchController.SelectionResult result = (LocationSearchController.SelectionResult) event;
        applyLocationSelection(result.locationId, result.home, result.recentsChanged);
    };
    /**
     * Result for request code 21, the location properties screen. A set args[0] releases the busy
     * count taken in openOrganizerActivity. A non-null intent means the properties changed, so the
     * location manager is invalidated and re-applied before the organizer sees the data.
     */
    private ActivityResultCallback propertiesResultListener = result -> {
        if ((Boolean) result.args[0]) {
            decrementBusy();
        }
        if (result.data == null) {
            return;
        }
        LocationManager manager = App.geti().getHostModel().getLocationManager();
        manager.invalidate();
        manager.apply();
        if (locationOrganizer.isShown()) {
            locationOrganizer.onPropertiesResult(result.data);
        }
    };
    /**
     * Result for request code 22, the sky eraser opened by openSkyEraser. It releases the busy
     * count first, then passes the result to handlePhotoResult.
     */
    private ActivityResultCallback photoResultListener = result -> {
        if ((Boolean) result.args[0]) {
            decrementBusy();
        }
        handlePhotoResult(result.resultCode, result.data);
    };
    private EventListener noOpListener = (EventListener<Event>) event -> {};
    /**
     * Hooked to the host activity's user interaction signal in onCreateView. It forwards each
     * interaction to the app controller and, while the organizer is shown, to the organizer too.
     */
    private EventListener searchLifecycleListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            MainFragment.this.appController.onUserInteraction();
            if (MainFragment.this.locationOrganizer != null && MainFragment.this.locationOrganizer.isShown()) {
                MainFragment.this.locationOrganizer.onUserInteraction();
            }
        }
    };
    /**
     * Restarting the refresh timer on each stage touch moves its next tick to five seconds after
     * the touch. Before app ready, only the focus time is recorded.
     */
    private EventListener glTouchListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (MainFragment.this.appReady) {
                MainFragment.this.refreshTimer.stop();
                MainFragment.this.refreshTimer.start();
            }
            MainFragment.this.lastFocusTime = System.currentTimeMillis();
        }
    };
    /**
     * Returns false for every key, so the stage view on TV consumes no key event and the events
     * continue to the normal key handling.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }
    };
    private EventListener prefsListener = (EventListener<Event>) event -> refreshUi();
    /**
     * Result for request code 19, the settings screen. The result code is handled, or parked until
     * onPostResume, before the busy count is released.
     */
    private ActivityResultCallback settingsResultListener = result -> {
        boolean load = (Boolean) result.args[0];
        onSettingsResult(result.resultCode, result.data);
        if (load) {
            decrementBusy();
        }
    };
    /**
     * Each refresh timer tick re-applies the system UI visibility flags.
     */
    private EventListener frameTimerListener = (EventListener<Event>) event -> refreshSystemUi();
    /**
     * Click on the top bar location button, which comes from the stage. The work is posted to the
     * main thread and skipped if the fragment was torn down in the meantime.
     */
    private EventListener gpsListener = (EventListener<Event>) event -> RsSystemContext.geti().mainThreadController.post(() -> {
        if (disposed) {
            return null;
        }
        openLocationSearch();
        return null;
    });
    /**
     * Clears the wizard field when the wizard finishes, so the next showLocationPermissionWizard
     * call finds no pending wizard.
     */
    private EventListener wizardListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            MainFragment.this.myLocationPermissionWizard = null;
        }
    };
    private EventListener fileTaskStartListener = (EventListener<Event>) event -> AppLog.log("FilePurgeManager.runningFileTasks.start");
    private EventListener fileTaskFinishListener = (EventListener<Event>) event -> AppLog.log("FilePurgeManager.runningFileTasks.finish");
    /**
     * Only deltas marked all or info matter. The main location is then re-read on the main thread,
     * where getMainLocation reads it, and the re-read is skipped after teardown.
     */
    private EventListener locationDeltaListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            LocationDelta delta = (LocationDelta) ((DeltaEvent) event).delta;
            if (delta.all || delta.info) {
                RsSystemContext.geti().mainThreadController.queueEvent(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        MainFragment fragment = MainFragment.this;
                        if (fragment.disposed) {
                            return null;
                        }
                        fragment.mainLocation = fragment.appController.getModel().getLocation().getMainInfo();
                        return null;
                    }
                });
            }
        }
    };
    /**
     * Dispatched once per orientation change, after layout reports a new root width; see
     * onConfigurationChanged.
     */
    public Signal orientationEvents = new Signal<>();
    private Handler handler = new Handler();
    private boolean started = false;
    private boolean appReady = false;
    private boolean stageListenersAttached = false;
    private boolean resumed = false;
    /**
     * Settings result code waiting for onPostResume; -1 means none.
     */
    private int pendingResultCode = -1;
    /**
     * Number of native screens opened over the stage: activities, search and dialogs. It counts
     * even before app ready, and onAppReady passes a non-zero value to the controller. While it is
     * above zero, pausing does not stop the stage and model.
     */
    private int busyCount = 0;
    private int createCount = 0;
    /**
     * Time in milliseconds of the last stage touch, set by glTouchListener.
     */
    private long lastFocusTime = 0L;
    /**
     * Guards showWeatherReportDialog against a second dialog; onWeatherReportResult resets it.
     */
    private Boolean reportDialogOpen = Boolean.FALSE;

    /**
     * Counts the eraser as a busy screen; photoResultListener releases it when the result returns
     * under request code 22. The saved sky eraser settings go along as extra_params when there are
     * any.
     */
    private void openSkyEraser(Uri data) {
        incrementBusy();
        Bundle skyEraserBundle = new SkyEraserOptions().getSkyEraserBundle();
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(data);
        if (skyEraserBundle != null) {
            intent.putExtra("extra_params", skyEraserBundle);
        }
        intent.putExtra("param_remove_source", false);
        activityResultRouter.startActivityForResult(22, this, intent);
    }

    /**
     * Shown in place of the main screen when the app failed to start. OK closes the host activity,
     * and no controller exists in this state.
     */
    private void showStartupError(Exception exception) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(exception.getMessage() + "\nProbably your Android software was modified");
        builder.setTitle("SkyApp cannot be launched");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.create().show();
    }

    /**
     * Runs after app ready, called from onAppReady or handleIntent. alarmSync sees every intent
     * first; the actions are then tried in order and the first match wins. A true return marks the
     * intent as handled, which makes onAppReady skip starting the guide. For example, a VIEW
     * intent with no data returns false.
     */
    private boolean handleAppReadyIntent(Intent intent) {
        AppLog.logFormatted("MainFragment", "afterAppReadyHandleIntent: %s", intent);
        String action = intent.getAction();
        intent.getData();
        alarmSync.onIntent(intent);
        if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
            showNewLandscapesGuide();
            return true;
        }
        // The share controller is not created for some store builds, so a share intent still
        // counts as handled when it is null.
        if (ShareIntents.isShareIntent(intent)) {
            ShareController shareController = this.shareController;
            if (shareController != null) {
                shareController.handleIntent(intent);
            }
            return true;
        }
        // This action is compared ignoring case, unlike the others.
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
            alarmHandler.handleIntent(intent);
            return true;
        }
        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
            requestWallpaperPermission();
            return true;
        }
        if ("android.intent.action.VIEW".equals(action) && intent.getData() != null) {
            return handleViewIntent(intent);
        }
        return false;
    }

    /**
     * Runs on the controller's host-ready signal and re-applies the sound volume.
     */
    private void refreshLocationState() {
        applySoundVolume();
        App.geti().getHostModel().getLocationManager();
    }

    /**
     * Fades the splash out on the ui-ready signal. The view is set to GONE only when the fade
     * finishes, so it then takes no space and no touches.
     */
    private void hideSplash() {
        View splashView = rootView.findViewById(yo.app.R.id.splash_view);
        FadeOut fadeOut = new FadeOut(splashView);
        fadeOut.onFinish.addOnce(event -> splashView.setVisibility(View.GONE));
        fadeOut.start();
    }

    /**
     * Builds the toast shown after a sent report. Matching rain flags in the user cache and the
     * provider data give "Confirmed!", differing ones "Fixed!". With no earlier reports, the text
     * is always "Thank you!". Otherwise a first 50% draw leaves it unchanged, and a second 50%
     * draw swaps in "Send weather more often". So after earlier reports the odds are 50% thanks,
     * 25% reminder and 25% the confirmation text.
     */
    private void showWeatherFeedback() {
        MomentWeatherData providerWeather = getAppModel().getMomentModel().weatherController.getProviderWeather();
        boolean isRain = WeatherManager.geti().userCache.cache.sky.precipitation.isRain();
        String toastText = isRain == providerWeather.sky.precipitation.isRain()
                ? (isRain ? "" + RsLocale.get("Rain") : "" + RsLocale.get("No rain")) + ". "
                + RsLocale.get("Confirmed!")
                : (isRain ? "" + RsLocale.get("Rain") : "" + RsLocale.get("No rain")) + ". "
                + RsLocale.get("Fixed!");
        long count = yo.host.settings.WeatherSettings.INSTANCE.getReportCount();
        String thanks = RsLocale.get("Thank you!");
        if (count != 0L && Math.random() < 0.5) {
            if (Math.random() < 0.5) {
                toastText = RsLocale.get("Send weather more often");
            }
        } else {
            toastText = thanks;
        }
        String finalToast = toastText;
        // The screen belongs to the GL thread, so the toast and the feedback animation are queued
        // there and dropped after teardown.
        appController.getGlThreadController().queueFunction(() -> {
            if (isDisposed()) {
                return null;
            }
            MainScreen screen = appController.getAppView().screen;
            screen.showToast(finalToast);
            FeedbackAnimation animation = screen.createFeedbackAnimation();
            screen.addChild(animation);
            animation.start();
            return null;
        });
    }

    /**
     * Called from onAppReady. It restores any state saved with the fragment, then wires the
     * organizer's launcher, permission, open-activity and selection signals.
     * detachLocationOrganizer removes the same listeners.
     */
    private void bindLocationOrganizer() {
        LocationSearchController organizer = locationOrganizer = new LocationSearchController(this);
        Bundle bundle = savedState;
        if (bundle != null) {
            organizer.restoreState(bundle);
        }
        locationOrganizer.attachLauncher(activityResultRouter);
        locationOrganizer.permissionRequests.add(permissionRequestListener);
        locationOrganizer.onOpenActivity.add(openActivityListener);
        locationOrganizer.selectionSignal.add(locationFinishListener);
        locationOrganizer.setHostCallback(searchHandler);
    }

    /**
     * Acts on a settings result code once the host has resumed. Code 9, and code 10 when the store
     * page opens, return early. Every other code, known or not, ends with either the weather
     * report dialog or an interstitial. For example, code 5 shows the tutorial and then requests
     * an interstitial.
     */
    private void handleDeferredRequest(int resultCode) {
        if (resultCode == 9) {
            // From API 21 the update request goes through updateRequester, and its failure
            // falls back to the store page. When the requester is missing (older API, the HUAWEI
            // store or a debug build), the plain update dialog is shown.
            if (Build.VERSION.SDK_INT >= 21) {
                RequestDialog requester = updateRequester;
                if (requester != null) {
                    requester.requestUpdate(0, error -> {
                        if (error == null) {
                            return;
                        }
                        openPlayStore();
                    });
                    return;
                }
            }
            RequestDialog.showUpdateDialog(this);
            return;
        }
        if (resultCode == 10) {
            // A rate tap in settings is logged and recorded. The remote config flag chooses
            // between the in-app rate controller and the store page.
            Map<String, String> parameters = new HashMap<>();
            parameters.put("name", "settings");
            Analytics.logEvent(AnalyticsEvents.RATE, parameters);
            GeneralOptions.recordRateClicked();
            if (!App.geti().getRemoteConfig().getBoolean("five_star_trick")) {
                openPlayStore();
                return;
            }
            getRateController().open();
        } else if (resultCode == 1) {
            openSubscription(0);
        } else if (resultCode == 5) {
            tutorialController.show();
        } else if (resultCode == 8) {
            appController.getToolbarController().open();
        } else if (resultCode == 7) {
            openWallpaperChooser();
        }
        // RESULT_REPORT_WEATHER is checked separately, so it gets the report dialog in place of an
        // interstitial.
        if (resultCode == SettingsActivity.RESULT_REPORT_WEATHER) {
            showWeatherReportDialog();
        } else {
            showInterstitial();
        }
    }

    private void refreshUi() {
        applySoundVolume();
        refreshSystemUi();
    }

    /**
     * Called from onStart before the controller starts. It compares the current time with the
     * timestamp onStop saved; 0 means no stop has been recorded, so the first start counts as a
     * session. Example: a stop 12 minutes ago gives a gap of 720000 ms, above 600000, so the
     * session count goes from 4 to 5.
     */
    private void recordSession() {
        long now = TimeUtils.now();
        long lastSessionAt = GeneralOptions.getActivityStopTimestamp();
        boolean isNewSession = lastSessionAt == 0L || now - lastSessionAt > sessionGapMillis;
        if (isNewSession) {
            long count = GeneralOptions.getActivitySessionCount() + 1L;
            AppLog.log("New activity session, count=" + count);
            GeneralOptions.setActivitySessionCount(count);
        }
    }

    /**
     * Maps a landscape server URL to a native landscape id, or returns the input unchanged. The
     * prefix is the server URL plus "/l", or its https form when the URI does not start with the
     * plain one. Example: ".../l/village" gives the name "village", and if IDS holds
     * "com.yowindow.village", that full id is returned. A name that matches nothing returns the
     * whole URI.
     */
    private String normalizeLandscapeUrl(String uri) {
        if (!LandscapeServer.isLandscapeUrl(uri)) {
            return uri;
        }

        String prefix = LandscapeServer.url + "/l";
        if (!uri.startsWith(prefix)) {
            prefix = LandscapeServer.url.replace("http://", "https://") + "/l";
        }

        String name = uri.substring(prefix.length());
        // Accepts the name with or without a slash after the prefix.
        if (name.charAt(0) == '/') {
            name = name.substring(1);
        }

        String[] ids = NativeLandscapeIds.IDS;
        for (String id : ids) {
            if (RsUtil.equal(name, id)) {
                return name;
            }

            // strip the "com.yowindow." prefix
            String shortId = id.substring(13);
            if (RsUtil.equal(name, shortId)) {
                return "com.yowindow." + shortId;
            }
        }

        return uri;
    }

    /**
     * From API 19 the system UI flags on the main layout do the work; older APIs use the window's
     * FLAG_FULLSCREEN.
     */
    private void applyFullscreen(boolean value) {
        if (Build.VERSION.SDK_INT >= 19) {
            applySystemUi(value);
        } else if (value) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * The importer is built on the GL thread controller. On finish, an error is logged, and a
     * cancelled import or a torn-down fragment is ignored. Otherwise the imported file's URI
     * becomes the landscape id, the stage selects it without preview, and
     * LandscapeImportedCallback informs the main thread.
     */
    private Task2 createLandscapeImportTask(Uri uri) {
        return new ThreadTask(appController.getGlThreadController(), () -> {
            LandscapeImportTask importer = new LandscapeImportTask(uri);
            importer.onFinishSignal.add(event -> {
                if (importer.getError() != null) {
                    AppLog.error("landscape import error");
                    return;
                }
                if (importer.isCancelled()) {
                    return;
                }
                if (isDisposed()) {
                    return;
                }
                Uri fileUri = importer.getResultUri();
                YoStage stage = appController.getAppView().screen.stage;
                // The same cancel-and-replace step as other selections, so the imported landscape
                // replaces any selection still loading.
                Task2 task = landscapeSelectTask;
                if (task != null && task.isRunning()) {
                    landscapeSelectTask.cancel();
                }
                String id = fileUri.toString();
                (landscapeSelectTask = new YoStageLandscapeSelectTask(stage, id)).preview = false;
                appController.getStageController().getTaskQueue().add(landscapeSelectTask, true);
                RsSystemContext.geti().mainThreadController.queueEvent(new LandscapeImportedCallback(this, id));
            });
            return importer;
        });
    }

    /**
     * The base flags hide the status bar when the user turned it off. Fullscreen adds hidden
     * navigation and IMMERSIVE. Example: status bar on with fullscreen false gives 0, so both bars
     * show; status bar off with fullscreen false hides only the status bar.
     */
    @TargetApi(19)
    private void applySystemUi(boolean isFullscreen) {
        int flags;
        if (!GeneralOptions.getShowStatusBar()) {
            flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            flags = 0;
        }
        int uiOptions = isFullscreen
                ? flags | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                : flags;
        mainLayout.setSystemUiVisibility(uiOptions);
    }

    /**
     * Returns null when the call throws IOException. openRadar puts the result straight into the
     * radar intent extras.
     */
    private String decodeKeyed(String base64) {
        try {
            byte[] data = k.a.a.a(base64);
            xorWithKey(data);
            return new String(data);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reverse of bindLocationOrganizer. onDestroyView calls it only when the app got ready,
     * because the organizer is created in onAppReady.
     */
    private void detachLocationOrganizer() {
        locationOrganizer.permissionRequests.remove(permissionRequestListener);
        locationOrganizer.onOpenActivity.remove(openActivityListener);
        locationOrganizer.selectionSignal.remove(locationFinishListener);
        locationOrganizer.onDestroyView();
        locationOrganizer = null;
    }

    /**
     * Paired with hideProgress around the landscape move in openLandscapeFromUri.
     */
    private void showPleaseWait() {
        progressView.setVisibility(View.VISIBLE);
        progressView.setText(RsLocale.get("Please wait..."));
    }

    /**
     * Reaches HttpResponseCache through reflection and flushes the installed cache when there is
     * one. Any failure, including a missing class, is reported instead of thrown, so it does not
     * break onPause.
     */
    private void clearHttpCache() {
        try {
            Object cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * One wizard at a time. A leftover wizard is an error: it throws in debug builds, and
     * otherwise it is reported and disposed before the new one starts. The guide timestamp is
     * saved, and wizardListener clears the field when the wizard finishes.
     */
    private void showLocationPermissionWizard() {
        if (myLocationPermissionWizard != null) {
            IllegalStateException error = new IllegalStateException("myLocationPermissionWizard is pending");
            if (BuildFlags.debug) {
                throw error;
            }
            ErrorReporter.report(error);
            myLocationPermissionWizard.dispose();
        }
        long now = TimeUtils.now();
        GeneralOptions.wallpaperPermissionRequest.setGuideTimestamp(now);
        (myLocationPermissionWizard = new LocationPermissionWizard(permissionRequester, 2))
                .setMessage(RsLocale.get("YoWindow Wallpaper is not able to display your current location."));
        myLocationPermissionWizard.onFinish.addOnce(wizardListener);
        myLocationPermissionWizard.start();
    }

    /**
     * Does nothing while another guide item is showing; the new item is forced.
     */
    private void showNewLandscapesGuide() {
        if (guideController.getCurrentItem() != null) {
            return;
        }
        GuideItem item = new NewLandscapesGuideItem(guideController);
        item.forced = true;
        guideController.show(item);
    }

    /**
     * Must run on the main thread. The status bar stays visible when the user wants it and either
     * the API is 19 or higher or immersive mode is off; otherwise the window goes fullscreen.
     * Example: on API 18 with immersive mode on, it hides even if the status bar option is set.
     */
    private void applyWindowFlags() {
        RsSystemContext.geti().mainThreadController.checkThread();
        if (GeneralOptions.getShowStatusBar() && (Build.VERSION.SDK_INT >= 19 || !GeneralOptions.getImmersiveMode())) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // XOR-s a copy of the data into a buffer that is not used afterwards; the array itself stays unchanged
    private void xorWithKey(byte[] data) {
        StringBuffer buffer = new StringBuffer();
        int length = data.length;
        for (int i = 0; i < length; i++) {
            buffer.append((byte) (data[i] ^ "XOR_KEY_PLACEHOLDER_000000".charAt(i % 26)));
        }
    }

    /**
     * Queued on the GL thread, which owns the stage's task queue; block is passed through to the
     * queue.
     */
    private void runLandscapeTask(Task2 task, boolean block) {
        appController.getGlThreadController().queueEvent(() -> appController.getStageController().getTaskQueue().add(task, block));
    }

    /**
     * onAppReady queues this onto the GL thread. The flag tells onDestroyView to remove these
     * listeners and dispose the GL thread controller. If teardown came first, nothing is attached.
     */
    private void attachStageListeners() {
        if (disposed) {
            return;
        }
        stageListenersAttached = true;
        appController.getModel().getLocation().onChange.add(locationDeltaListener);
        appController.getAppView().screen.getTopBar().getLocationButton().onClick.add(gpsListener);
        // In debug overlay mode the stations panel opens once the stage is ready.
        appController.getStageController().onReady = () -> {
            StationsPanel stationsPanel = appController.getAppView().screen.getStationsPanel();
            if (AppLog.debugOverlay && !stationsPanel.isOpen()) {
                stationsPanel.open();
            }
        };
    }

    /**
     * The router gets the first chance at the result. An unclaimed request code 18 goes to the
     * update requester. resume is false when onAppReady replays a stored result.
     */
    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, boolean resume) {
        if (debugEnabled) {
            AppLog.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", Integer.valueOf(requestCode),
                    Integer.valueOf(resultCode)));
        }
        if (appController.getGlThreadController() == null) {
            AppLog.error("glThreadController is null, skipped");
            return;
        }
        ActivityRouter router = activityResultRouter;
        if (router != null && router.handleResult(requestCode, resultCode, data, resume)) {
            return;
        }
        if (requestCode == 18) {
            RequestDialog requester = updateRequester;
            if (requester != null) {
                requester.onUpdateResult(resultCode);
            }
        }
    }

    /**
     * Stops the stage, then the model. Both callers do this only when busyCount is zero.
     */
    private void onAppPaused() {
        if (debugEnabled) {
            AppLog.log("onApplicationPause()");
        }
        appController.pauseStage();
        appController.pauseModel();
    }

    /**
     * Requires pending input to be set. The field is cleared before queuing so the input applies
     * once. On the GL thread a non-zero day wins over a non-zero time, and both zero means live
     * time; for example, day 0 with a non-zero time sets the local time. A location id is also
     * selected, and the search handler hears of it only when it differs from the current main
     * resolved id.
     */
    private void applyAppReadyInput() {
        AppReadyInput input = pendingAppReadyInput;
        if (input == null) {
            throw new RuntimeException("myAppReadyInput is null");
        }
        long day = input.localDay;
        long time = input.localTime;
        String locationId = input.locationId;
        pendingAppReadyInput = null;
        appController.getGlThreadController().queueEvent(() -> {
            if (disposed) {
                return;
            }
            Moment moment = appController.getModel().getMomentModel().moment;
            if (day != 0L) {
                moment.setLocalDay(day);
            } else if (time != 0L) {
                moment.setLocalTime(time);
            } else {
                moment.goLive();
            }
            moment.apply();
            if (locationId != null) {
                RsSystemContext.geti().mainThreadController.queueEvent(() -> {
                    if (disposed) {
                        return null;
                    }
                    if (RsUtil.equal(appController.getModel().getLocation().getMainResolvedId(), locationId)) {
                        return null;
                    }
                    searchHandler.onLocationId(locationId);
                    return null;
                });
                appController.selectLocation(locationId, true);
            }
        });
    }

    /**
     * Entry point for every incoming intent. A required update, or the other edition being
     * installed, stops all handling. Image shares open the sky eraser right away, even before app
     * ready. An alarm trigger switches the host to alarm window mode. Anything else is handled now
     * when ready, or stored until then.
     */
    private void handleIntent(Intent intent) {
        if (debugEnabled) {
            AppLog.log("MainFragment.handleIntent() " + intent);
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String action = intent.getAction();
        intent.getData();
        // From API 21 the update requester asks for an update with code 1, and its failure shows
        // the update dialog. Without a requester the dialog shows directly.
        if (App.geti().getRemoteConfig().isUpdateRequired()) {
            if (Build.VERSION.SDK_INT >= 21) {
                RequestDialog requester = updateRequester;
                if (requester != null) {
                    requester.requestUpdate(1, error -> {
                        if (error == null) {
                            return;
                        }
                        RequestDialog.showUpdateDialog(this);
                    });
                    return;
                }
            }
            RequestDialog.showUpdateDialog(this);
            return;
        }
        // Skipped in developer builds. Each edition refuses to run while the other edition's
        // package is installed.
        if (!BuildFlags.isDeveloper && (AppConfig.edition == AppConfig.Edition.UNLIMITED && AndroidUtil.isPackageInstalled(activity, "yo.app.free")
                || AppConfig.edition == AppConfig.Edition.FREE && AndroidUtil.isPackageInstalled(activity, "yo.app"))) {
            Dialogs.showOtherEditionInstalled(activity);
            return;
        }
        if ("android.intent.action.SEND".equals(action) && MimeUtils.isImageMimeType(intent.getType())) {
            openSkyEraser((Uri) intent.getParcelableExtra("android.intent.extra.STREAM"));
            return;
        }
        if (intent != null && "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())
                && !getHostActivity().isAlarmWindowMode()) {
            getHostActivity().enterAlarmWindowMode();
        }
        if (appReady) {
            handleAppReadyIntent(intent);
        } else {
            pendingIntent = intent;
        }
    }

    /**
     * An image type or image URI opens the sky eraser. A content URI is inspected first, and an
     * unreadable or unsupported one only shows a toast. Photos go to the eraser, landscape server
     * URLs are selected directly, and content or local landscape URIs are imported. Every path
     * returns true, so the guide does not start.
     */
    private boolean handleViewIntent(Intent intent) {
        String type = intent.getType();
        Uri data = intent.getData();
        FragmentActivity activity = getActivity();
        AppLog.logFormatted("MainFragment", "handleViewIntent: %s", data);
        if (!MimeUtils.isImageMimeType(type) && !MimeUtils.isImageUri(data)) {
            ContentInfo info = null;
            if (data.getScheme() != null && data.getScheme().startsWith("content")) {
                info = ContentInfoReader.read(activity, data);
                if (info == null) {
                    Toast.makeText(activity, RsLocale.get("Landscape load error"), Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (!info.isLandscape && !info.isPhoto) {
                    Toast.makeText(activity, RsLocale.get("Landscape load error"), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            if (info != null && info.isPhoto && info.isPhoto) {
                openPhotoLandscape(data);
                return true;
            }
            String uri = data.toString();
            if (LandscapeServer.isLandscapeUrl(uri)) {
                String landscapeId = normalizeLandscapeUrl(uri);
                // The model is updated first; then the stage loads the landscape on the GL thread,
                // replacing any selection in flight.
                getAppModel().getLocation().mainSelectLandscape(landscapeId);
                appController.getGlThreadController().queueEvent(() -> {
                    if (isDisposed()) {
                        return;
                    }
                    YoStage stage = appController.getAppView().screen.stage;
                    Task2 task = landscapeSelectTask;
                    if (task != null && task.isRunning()) {
                        landscapeSelectTask.cancel();
                    }
                    (landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId)).preview = false;
                    appController.getStageController().getTaskQueue().add(landscapeSelectTask, true);
                });
                return true;
            }
            if (LandscapeInfo.isContentUrl(uri) || LandscapeInfo.isLocal(uri)) {
                openLandscapeFromUri(data);
            }
            return true;
        }
        openPhotoLandscape(data);
        return true;
    }

    /**
     * With scoped storage and the landscape storage not ready, access is requested first, and a
     * refusal ends here. After OK, existing landscapes may need moving, shown with a wait message,
     * before the import runs. In every other case the import is queued at once.
     */
    private void openLandscapeFromUri(Uri uri) {
        LandscapeStorage storage = App.geti().getHostModel().getLandscapeStorage();
        if (AppLog.scopedStorage && !storage.isStorageReady()) {
            StorageAccessDialog dialog = new StorageAccessDialog(this, activityResultRouter);
            dialog.onResult.addOnce(result -> {
                if (result != StorageAccessDialog.Result.OK) {
                    return;
                }
                if (MoveLandscapesToPermittedStorageTask.shouldMoveToStorage(getActivity())) {
                    showPleaseWait();
                    Task2 task = new MoveLandscapesToPermittedStorageTask();
                    task.onFinishSignal.addOnce(event -> {
                        hideProgress();
                        if (disposed) {
                            return;
                        }
                        runLandscapeTask(createLandscapeImportTask(uri), true);
                    });
                    task.start();
                    return;
                }
                runLandscapeTask(createLandscapeImportTask(uri), true);
            });
            dialog.open(StorageAccessDialog.Reason.SAVE_LANDSCAPE);
            return;
        }
        runLandscapeTask(createLandscapeImportTask(uri), true);
    }

    /**
     * A file URI without read access first asks for storage permission. Only the first grant
     * result is checked before the eraser opens.
     */
    public void openPhotoLandscape(Uri uri) {
        if (uri.getScheme() != null && uri.getScheme().startsWith("file") && !PermissionUtil.hasReadAccess(getActivity(), uri)) {
            requestStoragePermission(new PermissionCallback() {
                @Override
                public void onResult(int[] results) {
                    if (results[0] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    MainFragment.this.openSkyEraser(uri);
                }
            });
            return;
        }
        openSkyEraser(uri);
    }

    /**
     * Dismiss handler of the report dialog. It undoes the beforeNativeWindowOpen(false) made on
     * opening and resets the open flag. A sent report gets the feedback toast and animation; a
     * cancelled one gets a reminder toast.
     */
    private void onWeatherReportResult(ReportWeatherDialogFragment dialog) {
        if (disposed) {
            return;
        }
        appController.afterNativeWindowClosed(false);
        reportDialogOpen = Boolean.FALSE;
        if (dialog.getSent()) {
            showWeatherFeedback();
        } else {
            String toastText = RsLocale.get("Send weather more often") + " :)";
            appController.getGlThreadController().queueFunction(() -> {
                if (isDisposed()) {
                    return null;
                }
                appController.getAppView().screen.showToast(toastText);
                return null;
            });
        }
    }

    /**
     * Below API 29 the call is reported as an error and no wizard is shown.
     */
    private void requestWallpaperPermission() {
        if (Build.VERSION.SDK_INT < 29) {
            ErrorReporter.report(new IllegalStateException("Wallpaper permission asked prior Android Q"));
            return;
        }
        showLocationPermissionWizard();
    }

    /**
     * Called at app ready when not paused, and on every resume once ready. With billing
     * configured, a missing billing controller throws. It also applies pending launch input, so
     * input from onNewIntent takes effect once the app is both ready and resumed.
     */
    private void checkBilling() {
        if (AppConfig.hasBilling()) {
            if (App.geti().getBillingController() == null) {
                throw new IllegalStateException("BillingController is null");
            }
            billingHelper.check();
        }
        if (pendingAppReadyInput != null) {
            applyAppReadyInput();
        }
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Releases the busy count taken in onSearchOpened.
     */
    private void onSearchClosed() {
        if (debugEnabled) {
            AppLog.log("MainFragment.onSearchClosed()");
        }
        decrementBusy();
        handler.postDelayed(() -> {
            if (getAppController() == null) {}
        }, 300L);
    }

    private void onSearchOpened() {
        if (debugEnabled) {
            AppLog.log("MainFragment.onSearchOpened()");
        }
        incrementBusy();
    }

    /**
     * Before onPostResume the code is parked and handled there; only one code is kept.
     */
    private void onSettingsResult(int resultCode, Intent data) {
        if (!resumed) {
            pendingResultCode = resultCode;
            return;
        }
        handleDeferredRequest(resultCode);
    }

    /**
     * A missing intent, or any result other than Activity.RESULT_OK, is ignored. The stage
     * re-selects the landscape only when the eraser reports it updated, with preview=true.
     */
    private void handlePhotoResult(int resultCode, Intent intent) {
        if (intent == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Records that a photo landscape was made and keeps any sky eraser settings returned.
        GeneralOptions.markPhotoLandscapeMade();
        Analytics.setUserProperty("photo_landscape_made", "true");
        if (intent.hasExtra("extra_params")) {
            Bundle bundleExtra = intent.getBundleExtra("extra_params");
            new SkyEraserOptions().applySkyEraserBundle(bundleExtra);
        }
        // The returned data string is the landscape id. The stage re-selects it, with preview on,
        // only when the eraser reports the landscape changed.
        String dataString = intent.getDataString();
        if (intent.getBooleanExtra("param_landscape_updated", false)) {
            menuController.onLandscapeUpdated();
            appController.getGlThreadController().queueEvent(() -> {
                if (isDisposed()) {
                    return;
                }
                YoStage stage = appController.getAppView().screen.stage;
                Task2 task = landscapeSelectTask;
                if (task != null && task.isRunning()) {
                    landscapeSelectTask.cancel();
                }
                (landscapeSelectTask = new YoStageLandscapeSelectTask(stage, dataString)).preview = true;
                appController.getStageController().getTaskQueue().add(landscapeSelectTask, true);
            });
        }
    }

    /**
     * Runs from onStart when the app is ready, or from onAppReady when already started, so it runs
     * once per start whichever comes first. It reopens the organizer when the saved state said it
     * was open, then clears that flag.
     */
    private void restoreSearchState() {
        LandscapeHelper landscapeHelper = this.landscapeHelper;
        if (landscapeHelper != null) {
            landscapeHelper.onStart();
        }
        menuController.onStart();
        if (searchWasOpened) {
            ToolbarController toolbar = getAppController().getToolbarController();
            if (toolbar != null) {
                locationOrganizer.setToolbarState(toolbar.getState());
            }
            locationOrganizer.open(false);
            searchWasOpened = false;
        }
    }

    /**
     * Counterpart of the landscape helper start in restoreSearchState; called only when ready.
     */
    private void onStopUi() {
        LandscapeHelper landscapeHelper = this.landscapeHelper;
        if (landscapeHelper != null) {
            landscapeHelper.onStop();
        }
    }

    /**
     * Result of the weather settings screen. Changed data reloads the location manager. Result
     * code 1 opens the weather report dialog; any other code requests an interstitial.
     */
    private void onActivityLocationResult(ActivityRouter.Result result) {
        if (result.data != null) {
            LocationManager manager = App.geti().getHostModel().getLocationManager();
            manager.invalidate();
            manager.apply();
        }
        if (result.resultCode == 1) {
            showWeatherReportDialog();
        } else {
            showInterstitial();
        }
        refreshSystemUi();
    }

    /**
     * Each event takes a busy count. Request code 9 opens location properties under code 21, and
     * propertiesResultListener releases the count.
     */
    private void openOrganizerActivity(OpenActivityEvent event) {
        if (debugEnabled) {
            AppLog.log("openActivity()");
        }
        incrementBusy();
        if (event.requestCode == 9) {
            Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putAll(event.extras);
            intent.putExtras(bundle);
            activityResultRouter.startActivityForResult(21, this, intent);
        }
    }

    /**
     * The app counts as busy while the search panel is open. The close listener removes itself and
     * releases the count.
     */
    public void waitForSearchReady() {
        searchController.onClose.add(new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                MainFragment.this.searchController.onClose.remove(this);
                MainFragment.this.decrementBusy();
            }
        });
        incrementBusy();
        searchController.open();
    }

    /**
     * Does nothing while the organizer is shown. With no fixed home id it opens as a home search.
     * The open and close listeners remove themselves, so each opening adds and removes one busy
     * count.
     */
    public void openLocationSearch() {
        if (locationOrganizer.isShown()) {
            return;
        }
        boolean isHomeSearch = App.geti().getHostModel().getLocationManager().getFixedHomeId() == null;
        EventListener showListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                MainFragment.this.locationOrganizer.onOpen.remove(this);
                MainFragment.this.onSearchOpened();
            }
        };
        EventListener closeListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                MainFragment.this.locationOrganizer.onClose.remove(this);
                MainFragment.this.onSearchClosed();
            }
        };
        locationOrganizer.onOpen.add(showListener);
        locationOrganizer.onClose.add(closeListener);
        ToolbarController toolbar = getAppController().getToolbarController();
        if (toolbar != null) {
            locationOrganizer.setToolbarState(toolbar.getState());
        }
        locationOrganizer.open(isHomeSearch);
    }

    /**
     * Uses request code 19; settingsResultListener handles the result and releases the busy count.
     */
    public void openSettings() {
        if (debugEnabled) {
            AppLog.log("MainFragment.openOptionsActivity()");
        }
        incrementBusy();
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityResultRouter.startActivityForResult(19, this, intent);
    }

    /**
     * Coordinates come from the geo location when the main location is geo, otherwise from the
     * cached main location, and extras are set only when both are known. The region category
     * follows the main location. For example, a US location with the US radar flag off sends
     * category UNITED_STATES and api 0. A one-shot result listener releases the busy count.
     */
    public void openRadar() {
        incrementBusy();
        Location location = appController.getModel().getLocation();
        LocationManager locationManager = location.getLocationManager();
        boolean mainGeoLocation = location.isMainGeoLocation();
        // NaN marks a coordinate as unknown until one source fills it in.
        double lat = Double.NaN;
        double lon;
        if (mainGeoLocation) {
            GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
            lat = geoLocationInfo.getLatitude();
            lon = geoLocationInfo.getLongitude();
        } else {
            lon = Double.NaN;
        }
        if (Double.isNaN(lat)) {
            LocationInfo info = mainLocation;
            if (info != null) {
                EarthPosition earthPosition = info.getEarthPosition();
                lat = earthPosition.getLatitude();
                lon = earthPosition.getLongitude();
            }
        }
        Intent intent = new Intent(getActivity(), RadarActivity.class);
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            intent.putExtra("extra_lat", lat);
            intent.putExtra("extra_long", lon);
        }
        LocationInfo mainInfo = appController.getModel().getLocation().getMainInfo();
        RemoteConfig config = App.geti().getRemoteConfig();
        LocationCategory region = LocationCategory.OTHER;
        String countryId = mainInfo.getCountryId();
        boolean usa = mainInfo.isUsa();
        int api = 1;
        if (usa) {
            region = LocationCategory.UNITED_STATES;
            // Only US locations can set api to 0; all others keep 1.
            if (!config.getBoolean("foreca_radar_us_enabled")) {
                api = 0;
            }
        } else if (LocationConstants.isForecaEuropeanRadarCountry(countryId)) {
            region = LocationCategory.EU;
        } else if ("1861060".equals(countryId)) {
            region = LocationCategory.JAPAN;
        } else if ("2077456".equals(countryId)) {
            region = LocationCategory.AUSTRALIA;
        }
        intent.putExtra("extra_loc_cat", region.getValue());
        String baseUrl = config.getString("foreca_radar_base_url");
        String networkId = decodeKeyed(config.getString("network_id_new"));
        String contentProviderId = decodeKeyed(config.getString("content_provider_id_new"));
        intent.putExtra("extra_api", api);
        intent.putExtra("extra_base_url", baseUrl);
        intent.putExtra("extra_network_id", networkId);
        intent.putExtra("extra_content_provider_id", contentProviderId);
        intent.putExtra("extra_resolved_location_id", location.getMainResolvedId());
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityResultRouter.onResult.addOnce(result -> {
            if ((Boolean) result.args[0]) {
                decrementBusy();
            }
        });
        activityResultRouter.startActivity(this, intent);
    }

    /**
     * Handles the controller's app-ready signal. A load error shows an error and leaves appReady
     * false, and a second call throws. The order of steps matters: the helpers are created before
     * restoreSearchState and intent handling use them, the stored intent and activity result are
     * replayed, and the stored alarm is replayed last.
     */
    public void onAppReady() {
        AppLog.logInfo("MainFragment", "afterAppReady");
        if (disposed) {
            return;
        }
        AppController controller = appController;
        if (controller.loadError != null) {
            ErrorReporter.setKey("preloadError", "" + appController.loadError.getId());
            ErrorReporter.report(new RuntimeException("App.preloadError reported"));
            Dialogs.showError(getActivity(), "app.preload " + appController.loadError.getMessage());
            return;
        }
        if (appReady) {
            throw new IllegalStateException("App already started");
        }
        appReady = true;
        // Screens opened before ready were only counted; the controller learns the count now.
        int count = busyCount;
        if (count != 0) {
            controller.setNativeWindowCount(count);
        }
        alarmSync.start();
        applyWindowFlags();
        AlarmInitReceiver.d(getActivity());
        mainLocation = appController.getModel().getLocation().getMainInfo();
        // The launch count is the session count recorded in onStart plus one.
        long launchCount = GeneralOptions.getActivitySessionCount() + 1L;
        GeneralOptions.setLaunchCount(launchCount);
        Analytics.setUserProperty("launch_count", "" + launchCount);
        App.geti().analytics.logEvent("main_activity_launch");
        // Must come before restoreSearchState and any intent handling, which use the organizer.
        bindLocationOrganizer();
        widgetController.start();
        (contentController = new ContentController(this)).start();
        refreshTimer.start();
        exitAdController.start();
        appController.getAppView().glView.onTouch.add(glTouchListener);
        if (AndroidUtil.isTv()) {
            appController.getAppView().glView.setOnKeyListener(keyListener);
        }
        if (AppConfig.hasBilling()) {
            (billingHelper = new BillingHelper(this)).start();
        }
        if (started) {
            restoreSearchState();
        }
        // If the app is paused when it becomes ready, the stage stops now unless a native screen
        // is open. Otherwise billing and pending input are applied.
        if (paused) {
            if (busyCount == 0) {
                onAppPaused();
            }
        } else {
            checkBilling();
        }
        refreshUi();
        Options.getRead().onChange.add(this.prefsListener);
        Intent intent = pendingIntent;
        boolean handledIntent;
        if (intent != null) {
            handledIntent = handleAppReadyIntent(intent);
            pendingIntent = null;
        } else {
            handledIntent = false;
        }
        GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor) App.geti().getHostModel().getLocationManager().getGeoLocationMonitor();
        // A handled intent suppresses the guide for this launch.
        if (!handledIntent) {
            guideController.start();
        }
        // Replayed with resume=false, because this is not a fresh onActivityResult.
        PendingActivityResult result = pendingActivityResult;
        if (result != null) {
            dispatchActivityResult(result.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
        }
        menuController.onAppReady();
        dialogQueue.start();
        if (BuildFlags.debug) {
            Task2 purgeTask = FilePurgeManager.geti().getRunningFileTasks();
            purgeTask.onStartSignal.add(fileTaskStartListener);
            purgeTask.onFinishSignal.add(fileTaskFinishListener);
        }
        // Stage listeners attach on the GL thread, where the stage lives.
        appController.getGlThreadController().queueEvent(() -> attachStageListeners());
        AlarmEvent alarmEvent = pendingAlarmEvent;
        if (alarmEvent != null) {
            alarmHandler.onAlarmStarted(alarmEvent);
            pendingAlarmEvent = null;
        }
        RsSystemContext.geti().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {}
        }, 1000L);
        RsSystemContext.geti().getHandler().post(new Runnable() {
            @Override
            public void run() {}
        });
    }

    /**
     * At most one dialog at a time. The beforeNativeWindowOpen(false) here pairs with
     * afterNativeWindowClosed(false) when the dialog is dismissed.
     */
    public void showWeatherReportDialog() {
        if (reportDialogOpen) {
            AppLog.warning("ReportWeatherDialog is already open");
            return;
        }
        reportDialogOpen = Boolean.TRUE;
        ReportWeatherDialogFragment dialog = new ReportWeatherDialogFragment();
        dialog.setDismissListener(dialogInterface -> onWeatherReportResult(dialog));
        appController.beforeNativeWindowOpen(false);
        dialog.show(getFragmentManager(), "send_weather_dialog");
    }

    /**
     * Opens the edition's store URL. If no app handles it, a web URL is tried, and a failure of
     * that second attempt propagates.
     */
    public void openPlayStore() {
        String url = AppConfig.getStoreUrl();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent fallback = new Intent("android.intent.action.VIEW");
            fallback.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            startActivity(fallback);
        }
    }

    /**
     * The billing helper exists only after app ready, so earlier calls are logged and dropped.
     */
    public void openSubscriptionActivity(int code) {
        if (!appReady) {
            AppLog.error("openSubscriptionActivity() was not called");
            return;
        }
        billingHelper.openSubscriptionActivity(code);
    }

    @TargetApi(16)
    public void openWallpaperChooser() {
        launchLiveWallpaper();
    }

    /**
     * Tries in turn: the live wallpaper preview for this package's wallpaper service, the system
     * live wallpaper chooser, a vendor wallpaper action, and finally an error dialog.
     */
    public void launchLiveWallpaper() {
        Activity activity = getActivity();
        try {
            ComponentName componentName = new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper");
            Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);
            activityResultRouter.onResult.addOnce(result -> {});
            activityResultRouter.startActivity(this, intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                activityResultRouter.onResult.addOnce(result -> {});
                activityResultRouter.startActivity(this, intent);
            } catch (ActivityNotFoundException e2) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    startActivity(intent);
                } catch (ActivityNotFoundException e3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Live wallpaper error");
                    builder.setTitle(":(");
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Request code 2 on the shared permission requester; results arrive through
     * onRequestPermissionsResult.
     */
    @TargetApi(23)
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        permissionRequester.request(2, permissions, callback);
    }

    /**
     * The one-shot listener reloads locations as needed, then releases the busy count when args[0]
     * is set.
     */
    public void openWeatherSettings() {
        incrementBusy();
        Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
        activityResultRouter.onResult.addOnce(result -> {
            onActivityLocationResult(result);
            if ((Boolean) result.args[0]) {
                decrementBusy();
            }
        });
        activityResultRouter.startActivity(this, intent);
    }

    /**
     * Request code 3 on the shared permission requester.
     */
    @TargetApi(23)
    public void requestStoragePermission(PermissionCallback callback) {
        permissionRequester.request(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
    }

    public void restartContentTimer() {
        dialogController.showPending();
    }

    public ActivityRouter getActivityRouter() {
        return activityResultRouter;
    }

    public AppController getAppController() {
        return appController;
    }

    public Intent getPendingIntent() {
        return pendingIntent;
    }

    public RequestDialog getUpdateRequester() {
        return updateRequester;
    }

    /**
     * Main thread only. Demo mode forces hidden navigation and fullscreen; otherwise the immersive
     * mode setting decides.
     */
    public void refreshSystemUi() {
        RsSystemContext.geti().mainThreadController.checkThread();
        if (AppLog.isDemoMode) {
            mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            return;
        }
        applyFullscreen(GeneralOptions.getImmersiveMode());
    }

    public RateController getRateController() {
        return rateController;
    }

    /**
     * Sets the sound volume: 0 while paused, otherwise the user's saved
     * volume.
     */
    public void applySoundVolume() {
        float volume = SoundOptions.getVolume();
        float value = paused ? 0.0F : volume;
        appController.getSoundController().setVolume(value);
    }

    public GuideController getGuideController() {
        return guideController;
    }

    public MenuController getMenuController() {
        return menuController;
    }

    /**
     * Checks the main thread, because the location delta listener writes this field there.
     */
    public LocationInfo getMainLocation() {
        RsSystemContext.geti().mainThreadController.checkThread();
        return mainLocation;
    }

    public long getLastFocusTime() {
        return lastFocusTime;
    }

    public MainActivity getHostActivity() {
        return (MainActivity) getActivity();
    }

    public AppModel getAppModel() {
        return getAppController().getModel();
    }

    public WidgetController getWidgetController() {
        return widgetController;
    }

    public PermissionRequester getPermissionRequester() {
        return permissionRequester;
    }

    public DialogController getDialogController() {
        return dialogController;
    }

    public TutorialController getTutorialController() {
        return tutorialController;
    }

    public DialogQueue getDialogQueue() {
        return dialogQueue;
    }

    /**
     * Throws when the controller has no GL thread controller. Pairs with incrementBusy, and tells
     * the controller a native window closed.
     */
    public void decrementBusy() {
        if (appController.getGlThreadController() == null) {
            throw new RuntimeException("glThreadController is null");
        }
        busyCount--;
        appController.onNativeWindowClosed();
    }

    /**
     * Before app ready only the count changes; onAppReady then passes the count to the controller.
     */
    public void incrementBusy() {
        busyCount++;
        if (!appReady) {
            return;
        }
        appController.beforeNativeWindowOpen();
    }

    /**
     * Applies an initial home search result. A found id becomes the fixed home, "#home" is
     * selected and geo location is turned off; on the initial search the found location also gets
     * the village landscape. Without an id, only the system UI is refreshed.
     */
    public void applyLocationIntent(Intent intent) {
        String id;
        boolean initial;
        if (intent != null) {
            id = intent.getStringExtra("extraLocationId");
            initial = intent.getBooleanExtra("initialHomeSearch", false);
        } else {
            id = null;
            initial = false;
        }
        if (initial) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("found", Boolean.toString(id != null));
            Analytics.logEvent("initial_home_search", parameters);
            if (id != null) {
                LocationInfoCollection.geti().get(id).setLandscapeId("com.yowindow.village");
            }
        }
        if (id != null) {
            LocationManager manager = App.geti().getHostModel().getLocationManager();
            manager.selectLocation("#home", true);
            manager.setFixedHomeId(id);
            manager.setGeoLocationEnabled(false);
            manager.apply();
        }
        refreshSystemUi();
    }

    /**
     * Does nothing when the controller has no interstitial controller.
     */
    public void showInterstitial() {
        InterstitialController ad = appController.getInterstitialController();
        if (ad != null) {
            ad.requestShow();
        }
    }

    /**
     * Applies a location organizer choice. An empty id without the current-location flag only
     * applies pending changes, and only when needsApply is set. The current location maps to
     * "#home", and so does the fixed home id when geo location is off. A non-home id unknown to
     * the collection throws. Example: a locationId equal to the fixed home, with geo off, selects
     * "#home" with the home flag true.
     */
    public void applyLocationSelection(String locationId, boolean currentLocation, boolean needsApply) {
        showInterstitial();
        LocationManager manager = App.geti().getHostModel().getLocationManager();
        if (TextUtils.isEmpty(locationId) && !currentLocation) {
            if (needsApply) {
                manager.apply();
            }
            return;
        }
        String fixedHomeId = manager.getFixedHomeId();
        String selectedId;
        if (currentLocation) {
            selectedId = "#home";
        } else {
            selectedId = locationId;
        }
        if (selectedId.equals(fixedHomeId) && !manager.isGeoLocationEnabled()) {
            selectedId = "#home";
        }
        if (selectedId != null && !"#home".equals(selectedId) && LocationInfoCollection.geti().get(selectedId) == null) {
            throw new RuntimeException("LocationInfo not found, selectedId=" + selectedId);
        }
        if (selectedId == null) {
            selectedId = manager.getSelectedId();
        }
        // The first home pick gives the resolved city the village landscape and fixes home to the
        // picked id.
        if (locationOrganizer.isFirstHomeSelection() && locationId != null) {
            String cityId = manager.resolveCityId(selectedId);
            LocationInfo info = LocationInfoCollection.geti().get(cityId);
            info.setLandscapeId("com.yowindow.village");
            info.apply();
            manager.setFixedHomeId(locationId);
        }
        // Falls back to the most recent location when the id is empty.
        if (!TextUtils.isEmpty(selectedId)) {
            manager.selectLocation(selectedId, "#home".equals(selectedId));
        } else {
            String recentLocation = manager.getRecentLocation();
            if (recentLocation != null) {
                manager.selectLocation(recentLocation);
            } else {
                AppLog.error("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
            }
        }
        manager.apply();
        appController.commitLocationChange(true);
    }

    /**
     * Results that arrive before app ready are stored. A second one replaces the first and is
     * logged as an error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debugEnabled) {
            AppLog.log("MainFragment.onActivityResult(), requestCode=" + requestCode);
        }
        if (appReady) {
            dispatchActivityResult(requestCode, resultCode, data, true);
            return;
        }
        if (pendingActivityResult != null) {
            AppLog.error("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten");
        }
        pendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the width at the moment of change, then waits for the first layout that reports a
     * different width before dispatching orientationEvents and removing the listener. Example:
     * with width 1080 before rotation, layouts still at 1080 are ignored, and the first one at
     * 1920 dispatches once.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        if (this.orientation != orientation) {
            this.orientation = orientation;
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            int width = rootView.getWidth();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (MainFragment.this.rootView.getWidth() != width) {
                        MainFragment.this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        MainFragment.this.orientationEvents.dispatch();
                    }
                }
            });
        }
    }

    /**
     * A null saved state marks the first creation. paused mirrors the host activity so that
     * onAppReady knows whether to pause the stage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (headless) {
            return;
        }
        savedState = savedInstanceState;
        firstCreate = savedInstanceState == null;
        paused = ((MainActivity) getActivity()).isPaused();
        if (!firstCreate) {
            searchWasOpened = savedInstanceState.getBoolean("search_opened", false);
        }
        (analytics = new ActivityInitializer()).init(getActivity());
    }

    /**
     * Builds everything the screen needs. A startup error, a library load failure or a missing
     * resource shows an error and returns before any controller exists. appController then stays
     * null, and the other lifecycle methods check for null and skip their work. The launch intent
     * is handled only on first creation, and the preload starts near the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugEnabled) {
            AppLog.log("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());
        }
        Intent intent = getActivity().getIntent();
        long start = System.currentTimeMillis();
        View view = rootView = inflater.inflate(yo.app.R.layout.mobile_root_fragment, container, false);
        if (headless) {
            return view;
        }
        DeviceInfo.logErrorCallEnabled = false;
        getActivity().getWindow().setBackgroundDrawable(null);
        if (App.geti().startupError != null) {
            showStartupError(App.geti().startupError);
            return rootView;
        }
        if (RsSystemContext.libraryLoadFailed) {
            Dialogs.showError(getActivity(), "rslib");
            ErrorReporter.report(new RuntimeException("Rslib load error reported"));
            return rootView;
        }
        if (RsSystemContext.missingResource != null) {
            Dialogs.showError(getActivity(), RsSystemContext.missingResource);
            ErrorReporter.report(new RuntimeException("Resource NOT found dialog shown"));
            return rootView;
        }
        // Counts calls; more than one logs an error.
        if (++createCount > 1) {
            AppLog.error("MainFragment.onCreate() called more than 1 time, count=" + createCount);
        }
        progressView = (ProgressView) rootView.findViewById(yo.app.R.id.progress_view);
        guideController = new GuideController(this);
        searchController = new SearchPanel(this);
        // The share and landscape helpers exist only outside that store build, so the code that
        // uses them checks for null.
        if (PlatformInfo.store != AppConfig.Store.HUAWEI) {
            shareController = new ShareController(this);
        }
        widgetController = new WidgetController(this);
        dialogController = new DialogController(this);
        rateController = new RateController(this);
        if (PlatformInfo.store != AppConfig.Store.HUAWEI) {
            landscapeHelper = new LandscapeHelper(this);
        }
        alarmHandler = new AlarmHandler(this);
        alarmSync = new AlarmSync(this);
        exitAdController = new ExitAdController(this);
        tutorialController = new TutorialController(this);
        dialogQueue = new DialogQueue(this);
        permissionRequester = new PermissionRequester(this);
        (activityResultRouter = new ActivityRouter()).register(19, settingsResultListener);
        activityResultRouter.register(21, this.propertiesResultListener);
        activityResultRouter.register(22, photoResultListener);
        // There is no update requester in debug builds or that store build; handleIntent and
        // handleDeferredRequest then show the update dialog directly.
        if (PlatformInfo.store != AppConfig.Store.HUAWEI && !BuildFlags.debug) {
            updateRequester = new RequestDialog(this);
        }
        MenuController menu = menuController = new MenuController(this);
        if (savedInstanceState != null) {
            menu.restore();
        }
        RelativeLayout layout = mainLayout = (RelativeLayout) rootView.findViewById(yo.app.R.id.main_content);
        // A recreated fragment skips the launch intent, which was handled at first creation.
        if (firstCreate) {
            handleIntent(intent);
        }
        // A parse error only shows a toast; the input object still goes to the controller and the
        // search handler.
        AppReadyInput input = new AppReadyInput();
        try {
            input.parse(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(getActivity(), RsLocale.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        (appController = new AppController(this)).setRootView(rootView);
        appController.launchInfo = input;
        appController.uiReadySignal.add(hideSplashListener);
        appController.hostReadySignal.add(refreshLocationListener);
        appController.appReadySignal.add(appReadyListener);
        appController.waitFinishedSignal.add(noOpListener);
        appController.onCreate();
        appController.onLaunchIntent(intent);
        // Preloading starts after the ready-signal listeners are added.
        appController.beginPreload(layout);
        ((MainActivity) appController.getFragment().getActivity()).onUserInteractionSignal.add(searchLifecycleListener);
        orientation = appController.getContext().getResources().getConfiguration().orientation;
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        (refreshTimer = new Timer(5000L, 1)).getOnTick().add(frameTimerListener);
        SearchHandler handler = searchHandler = new SearchHandler(appController, this);
        String locationId = input.locationId;
        if (locationId != null) {
            handler.onLocationId(locationId);
        }
        long stop = System.currentTimeMillis();
        if (debugEnabled) {
            AppLog.log("MainFragment.onCreateView(), ms=" + (stop - start));
        }
        return rootView;
    }

    /**
     * Leaves alarm window mode even when headless or without a controller. disposed is set so
     * queued callbacks return early.
     */
    @Override
    public void onDestroy() {
        if (getHostActivity().isAlarmWindowMode()) {
            getHostActivity().exitAlarmWindowMode();
        }
        if (headless || appController == null) {
            super.onDestroy();
            return;
        }
        disposed = true;
        if (debugEnabled) {
            AppLog.log("MainFragment.onDestroy()");
        }
        super.onDestroy();
    }

    /**
     * Marks disposed first so callbacks already queued on either thread return early, then
     * detaches signals, disposes helpers and drops references. The organizer and options listener
     * exist only after app ready, and the stage listeners only if attachStageListeners ran.
     */
    @Override
    public void onDestroyView() {
        if (headless || appController == null) {
            super.onDestroyView();
            return;
        }
        disposed = true;
        if (debugEnabled) {
            AppLog.log("MainFragment.onDestroyView()");
        }
        appController.uiReadySignal.remove(hideSplashListener);
        appController.hostReadySignal.remove(refreshLocationListener);
        appController.waitFinishedSignal.remove(noOpListener);
        appController.appReadySignal.remove(appReadyListener);
        mainLayout = null;
        GeneralOptions.setFragmentDestroyTimestamp(TimeUtils.now());
        SearchPanel searchController = this.searchController;
        if (searchController != null) {
            searchController.dispose();
        }
        ShareController shareController = this.shareController;
        if (shareController != null) {
            shareController.release();
            this.shareController = null;
        }
        GuideController guideController = this.guideController;
        if (guideController != null) {
            guideController.dispose();
            this.guideController = null;
        }
        PhotoTaskController photoTaskController = this.photoTaskController;
        if (photoTaskController != null) {
            photoTaskController.dispose();
            this.photoTaskController = null;
        }
        refreshTimer.getOnTick().removeListener(frameTimerListener);
        refreshTimer = null;
        widgetController.dispose();
        widgetController = null;
        dialogController.dispose();
        dialogController = null;
        rateController.dispose();
        rateController = null;
        LandscapeHelper landscapeHelper = this.landscapeHelper;
        if (landscapeHelper != null) {
            landscapeHelper.dispose();
            this.landscapeHelper = null;
        }
        alarmHandler.dispose();
        alarmHandler = null;
        permissionRequester.dispose();
        permissionRequester = null;
        activityResultRouter.dispose();
        activityResultRouter = null;
        tutorialController = null;
        dialogQueue = null;
        alarmSync.dispose();
        alarmSync = null;
        ContentController contentController = this.contentController;
        if (contentController != null) {
            contentController.dispose();
            this.contentController = null;
        }
        exitAdController.dispose();
        exitAdController = null;
        BillingHelper billingHelper = this.billingHelper;
        if (billingHelper != null) {
            billingHelper.dispose();
            this.billingHelper = null;
        }
        RequestDialog updateRequester = this.updateRequester;
        if (updateRequester != null) {
            updateRequester.dispose();
            this.updateRequester = null;
        }
        Task2 task = landscapeSelectTask;
        if (task != null) {
            if (task.isRunning()) {
                landscapeSelectTask.cancel();
            }
            landscapeSelectTask = null;
        }
        AppView appView = appController.getAppView();
        if (appView != null) {
            StageSurface glView = appView.glView;
            if (glView != null) {
                RelativeLayout root = (RelativeLayout) rootView.findViewById(yo.app.R.id.main_content);
                glView.onTouch.remove(this.glTouchListener);
                glView.setOnKeyListener(null);
                root.removeView(glView);
            }
        }
        if (appReady) {
            App.geti().getHostModel().getLocationManager();
            detachLocationOrganizer();
            Options.getRead().onChange.remove(prefsListener);
        }
        if (BuildFlags.debug) {
            Task2 purgeTask = FilePurgeManager.geti().getRunningFileTasks();
            purgeTask.onStartSignal.removeListener(fileTaskStartListener);
            purgeTask.onFinishSignal.removeListener(fileTaskFinishListener);
        }
        ((MainActivity) appController.getFragment().getActivity()).onUserInteractionSignal.remove(searchLifecycleListener);
        // Only when attached on the GL thread: the GL thread controller is disposed, the location
        // and top bar listeners are removed, and the main location is read once more.
        if (stageListenersAttached) {
            appController.getGlThreadController().dispose(true);
            Location location = appController.getModel().getLocation();
            mainLocation = location.getMainInfo();
            location.onChange.removeListener(locationDeltaListener);
            appView.screen.getTopBar().getLocationButton().onClick.remove(gpsListener);
        }
        appController.dispose();
        appController = null;
        rootView = null;
        searchHandler.dispose();
        menuController.dispose();
        menuController = null;
        super.onDestroyView();
    }

    /**
     * Marks the fragment paused and not resumed. Once ready, applySoundVolume mutes the sound
     * because paused is now true, the stage and model stop only when no native screen is open, and
     * the HTTP cache is flushed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (headless || appController == null) {
            return;
        }
        if (debugEnabled) {
            AppLog.log("MainFragment.onPause()");
        }
        paused = true;
        resumed = false;
        appController.onPause();
        if (!appReady) {
            return;
        }
        alarmHandler.onPause();
        applySoundVolume();
        if (busyCount == 0) {
            onAppPaused();
        }
        clearHttpCache();
    }

    /**
     * Permission results not issued through permissionRequester are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!permissionRequester.handles(requestCode)) {
            return;
        }
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Clearing paused lets applySoundVolume restore the saved volume. Once ready, billing and
     * pending launch input are applied. A set pendingResume shows pending dialogs once. When
     * notifications are enabled, this package's service gets an update request.
     */
    @Override
    public void onResume() {
        if (headless || appController == null) {
            super.onResume();
            return;
        }
        if (debugEnabled) {
            AppLog.log("MainFragment.onResume()");
        }
        super.onResume();
        paused = false;
        appController.onResume();
        if (appReady) {
            applySoundVolume();
            refreshSystemUi();
            checkBilling();
        }
        if (pendingResume) {
            pendingResume = false;
            getDialogController().showPending();
        }
        LocationSearchController organizer = this.locationOrganizer;
        if (organizer != null && organizer.isShown()) {
            this.locationOrganizer.onResume();
        }
        if (NotificationOptions.isNotificationsEnabled()) {
            Intent intent = new Intent("yo.notification.UPDATE");
            intent.setPackage(getContext().getApplicationContext().getPackageName());
            getActivity().startService(intent);
        }
    }

    /**
     * Stores whether the organizer was open, which onCreate reads back, and saves the organizer's
     * own state only when it is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.logTagged("MainFragment", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (headless) {
            return;
        }
        LocationSearchController organizer = this.locationOrganizer;
        if (organizer != null) {
            boolean isOpen = organizer.isShown();
            outState.putBoolean("search_opened", isOpen);
            if (isOpen) {
                this.locationOrganizer.saveState(outState);
            }
        }
    }

    /**
     * The alarm listener and the foreground flag are set before the headless check, so alarms are
     * tracked even without controllers. recordSession reads the stop timestamp saved by the last
     * onStop.
     */
    @Override
    public void onStart() {
        AlarmController alarmController = App.geti().getAlarmController();
        alarmController.onAlarmStarted.add(alarmListener);
        alarmController.inBackground = false;
        if (headless || appController == null) {
            super.onStart();
            return;
        }
        long start = System.currentTimeMillis();
        super.onStart();
        started = true;
        if (debugEnabled) {
            AppLog.log("MainFragment.onStart()");
        }
        recordSession();
        appController.onStart();
        if (appReady) {
            restoreSearchState();
        }
        long stop = System.currentTimeMillis();
        if (debugEnabled) {
            AppLog.log("MainFragment.onStart(), ms=" + (stop - start));
        }
    }

    /**
     * Saves the stop timestamp used by recordSession, marks alarms as running in the background
     * and drops any stored alarm.
     */
    @Override
    public void onStop() {
        GeneralOptions.setActivityStopTimestamp(TimeUtils.now());
        AlarmController alarmController = App.geti().getAlarmController();
        alarmController.inBackground = true;
        alarmController.onAlarmStarted.remove(alarmListener);
        pendingAlarmEvent = null;
        if (headless || appController == null) {
            super.onStop();
            return;
        }
        if (debugEnabled) {
            AppLog.log("MainFragment.onStop()");
        }
        started = false;
        if (appReady) {
            onStopUi();
        }
        appController.onStop();
        alarmHandler.onStop();
        super.onStop();
    }

    /**
     * Returns true when something consumed Back. Handlers are asked in order: demo, inspector,
     * alarm, location organizer, landscape card, menu, stage, search handler. Last, the exit ad
     * dialog opens when ads are on and the user is not premium, the device is a phone or in
     * portrait, and the session count reaches the remote minimum. Example: a tablet in landscape
     * gets no exit ad, and Back goes to the host.
     */
    @Override
    public boolean doBackPressed() {
        if (debugEnabled) {
            AppLog.log("MainFragment.onBackPressed()");
        }
        if (headless) {
            return false;
        }
        if (!appReady) {
            return false;
        }
        if (AppLog.isDemoMode) {
            appController.getGlThreadController().queueEvent(() -> appController.getDemoController().close());
            return true;
        }
        if (AppLog.inspectorMode) {
            appController.getGlThreadController().queueEvent(() -> appController.getInspector().close());
            return true;
        }
        if (alarmHandler.onBackPressed()) {
            return true;
        }
        if (locationOrganizer.handleBackPressed()) {
            return true;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment fragment = childFragmentManager.findFragmentById(yo.app.R.id.landscape_organizer_container);
        // A landscape card in the organizer container is closed by popping the child back stack.
        if (fragment != null && fragment instanceof LandscapeCardFragment) {
            childFragmentManager.popBackStack();
            return true;
        }
        if (menuController.onBackPressed()) {
            return true;
        }
        if (appController.getStageController().onBackPressed()) {
            return true;
        }
        if (searchHandler.onBackPressed()) {
            return true;
        }
        int orientation = appController.getContext().getResources().getConfiguration().orientation;
        long launchCountMin = App.geti().getRemoteConfig().getLong("exit_ad_minimal_launch_count");
        AdsPolicy policy = App.geti().getHostModel().getAdsPolicy();
        if (policy.isAdsEnabled() && !policy.isPremium() && PlatformInfo.store != AppConfig.Store.HUAWEI && GeneralOptions.isExitAdEnabled()
                && (orientation == Configuration.ORIENTATION_PORTRAIT || !DeviceInfo.isTablet)
                && (GeneralOptions.getActivitySessionCount() >= launchCountMin || BuildFlags.debug)) {
            exitAdController.openDialog();
            return true;
        }
        return false;
    }

    /**
     * Makes the new intent the activity's current one, parses launch input for checkBilling to
     * apply, then passes the intent through handleIntent and on to the controller.
     */
    public void onNewIntent(Intent intent) {
        if (headless) {
            return;
        }
        long start = System.currentTimeMillis();
        if (debugEnabled) {
            AppLog.log("MainFragment.onNewIntent(), action=" + (intent != null ? intent.getAction() : null));
        }
        if (getActivity() != null) {
            getActivity().setIntent(intent);
        }
        AppReadyInput input = new AppReadyInput();
        try {
            input.parse(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(getActivity(), RsLocale.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        pendingAppReadyInput = input;
        handleIntent(intent);
        appController.onLaunchIntent(intent);
        long stop = System.currentTimeMillis();
        if (debugEnabled) {
            AppLog.log("MainFragment.onCreateView(), ms=" + (stop - start));
        }
    }

    /**
     * Marks the fragment resumed and handles any settings result code that onSettingsResult
     * parked.
     */
    public void onPostResume() {
        if (debugEnabled) {
            AppLog.log("MainFragment.onPostResume()");
        }
        resumed = true;
        int resultCode = pendingResultCode;
        if (resultCode != -1) {
            handleDeferredRequest(resultCode);
            pendingResultCode = -1;
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (debugEnabled) {
            AppLog.log("onWindowFocusChanged(), hasFocus=" + hasFocus);
        }
    }

    public boolean isAppReady() {
        return appReady;
    }

    public void openSubscription(int code) {
        openSubscriptionActivity(code);
    }

    /**
     * Listener for router results. The listeners here read args[0] to decide whether to call
     * decrementBusy.
     */
    public interface ActivityResultCallback extends EventListener<ActivityRouter.Result> {}

    /**
     * Holds an activity result until onAppReady replays it.
     */
    public class PendingActivityResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }
    }

    public ShareController getShareController() {
        return shareController;
    }
}
