/*
 * Runs the location search panel shown over a fragment. It either inflates a LocationSearchView or
 * takes one from the caller, connects the view's signals to the handler fields below, and fills it
 * with a home row, recent locations and, when allowed, a banner. Typed text becomes a delayed
 * server search, and the JSON reply becomes suggestion rows. Picking a row downloads the
 * location's info when LocationInfoCollection lacks it, then selectAndClose closes the panel,
 * calls the host callback and dispatches a SelectionResult. Permission requests go out through
 * permissionRequests and activity starts through the ActivityRouter given to attachLauncher, which
 * must be attached before voice search, full search or settings are used.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import yo.host.App;
import app.core.AppLog;
import common.android.UiFlags;
import app.core.list.ListUtil;
import rs.lib.mp.event.Signal;
import core.android.platform.display.DisplayUtil;
import app.core.platform.device.IntentLauncher;
import platform.android.system.util.PermissionUtil;
import common.android.platform.util.VoiceRecognition;

import app.weather.ids.LocationIds;
import app.weather.service.data.server.YoServer;
import app.main.ActivityRouter;
import app.main.PermissionCallback;
import app.ui.animation.search.SearchViewAnimator;

import rs.lib.mp.Analytics;
import rs.lib.mp.BuildFlags;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsError;
import rs.lib.mp.StackTrace;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.TimeUtils;
import rs.lib.util.RsUtil;
import rs.lib.util.CoordinateUtil;

import yo.activity.LocationSelectListener;
import yo.activity.MainFragment;
import yo.activity.ToolbarController;
import yo.app.R;
import yo.host.LocationPermissions;
import yo.host.core.AdsPolicy;
import yo.host.core.AppConfig;
import yo.host.core.PlatformInfo;
import yo.host.settings.GeneralOptions;
import yo.host.settings.HudSettings;
import yo.host.location.GeoLocationRequestTask;
import yo.host.location.GoogleGeoLocationMonitor;
import yo.host.ui.location.organizer.clock.TimeTicker;
import yo.host.ui.location.organizer.event.PermissionRequestEvent;
import yo.host.ui.location.organizer.event.OpenActivityEvent;
import yo.host.ui.location.organizer.view.BannerItem;
import yo.host.ui.location.organizer.view.ItemMoveEvent;
import yo.host.ui.location.organizer.view.ItemPropsRequest;
import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.host.ui.location.organizer.view.OrganizerItem;
import yo.host.ui.location.organizer.weather.WeatherCache;
import yo.host.ui.location.organizer.weather.WeatherEntry;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

/**
 * The panel's state rests on three flags: shown is true from open until close, expanded marks the
 * choose-home mode that showEmptyState enters, where any picked location becomes the fixed home,
 * and homeSearch marks a first home selection, in which every reported selection counts as home.
 */
public class LocationSearchController {
    /**
     * Ticks refresh the local time on recent rows. showRecents starts it unless weather is
     * disabled, and finishClose and onDestroyView stop it.
     */
    private final TimeTicker clockTicker;
    /**
     * Non-null only while the show animation runs. Together with closeAnimation it makes
     * isAnimating true, which blocks a second open, touch handling and voice clicks.
     */
    private SearchViewAnimator openAnimation;
    public Signal onOpen = new Signal();
    public Signal onClose = new Signal();
    public Signal selectionSignal = new Signal();
    /**
     * Persisted by saveState and restoreState. In onLocationSearchResult it makes a result from a
     * search that was not opened from main become the new home instead of closing the panel. close
     * clears it.
     */
    private boolean homeSearchStarted;
    private boolean homeSearch = false;
    /**
     * Used only in beta builds, where handlePropsPressed shows a menu instead of opening the
     * properties screen directly.
     */
    private OverflowMenu propsMenu = new OverflowMenu();

    /**
     * Installed on the whole container in bindView, so every touch on the container reaches it,
     * including touches outside the search view.
     */
    class OutsideTouchListener implements View.OnTouchListener {
        OutsideTouchListener() {
        }

        /**
         * Below API 29, any touch below the bottom of the view's visible rect counts as outside.
         * From API 29 on, the 48dp strips at the left and right screen edges are excluded. For
         * example, at a density of 3 on a 1080px wide screen, a touch at x=100 or x=1000 below the
         * view is ignored, while one at x=500 closes the panel.
         */
        private boolean isOutsideTouch(MotionEvent motionEvent) {
            if (Build.VERSION.SDK_INT < 29 && motionEvent.getRawY() > visibleRect.bottom) {
                return true;
            }
            int edgeWidth = DisplayUtil.dpToPx(fragment.getContext(), 48);
            Point screenSize = IntentLauncher.getScreenSize(fragment.getContext());
            boolean atEdge = motionEvent.getRawX() < ((float) edgeWidth) || motionEvent.getRawX() > ((float) (screenSize.x - edgeWidth));
            boolean belowView = motionEvent.getRawY() > visibleRect.bottom;
            if (belowView && !atEdge) {
                return true;
            }
            return false;
        }

        /**
         * Only ACTION_DOWN is checked, and nothing is done while an animation runs or
         * while the panel is hidden. The touch is consumed only when the panel closes.
         */
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (isAnimating()) {
                return false;
            }
            if (!isShown()) {
                return false;
            }
            // getGlobalVisibleRect fills visibleRect, which isOutsideTouch reads. When the view
            // has no visible area, the touch is left alone.
            if (!searchView.getGlobalVisibleRect(visibleRect) || motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            // Stored so that onConfigurationChanged can compare the next orientation against it.
            orientation = fragment.getResources().getConfiguration().orientation;
            boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Either flag in UiFlags makes any touch on the container close the panel, even one
            // inside the view. The landscape flag applies only in landscape orientation.
            boolean shouldClose = isOutsideTouch(motionEvent) || ((UiFlags.landscapeOutsideClose && landscape) || UiFlags.outsideClose);
            if (shouldClose) {
                // Reports the current selection. When nothing was picked, selectedId is null, so
                // selectAndClose closes without animation and dispatches a SelectionResult with a
                // null id.
                selectAndClose(selectedId, selectedIsHome);
                return true;
            }
            return false;
        }
    }

    /**
     * Delay after the last edit before a server search runs. onUserInteraction restarts this wait
     * for a task that is still pending.
     */
    private long searchDelayMs = 500;
    /**
     * Mirrors whether the view was expanded. open reads it from HudSettings, close writes it back,
     * and showSearchResults expands or collapses the view by it.
     */
    private boolean animateShow = true;
    private int orientation;
    public Signal permissionRequests = new Signal();
    public Signal onOpenActivity = new Signal();
    /**
     * Query of the pending server search. It is null until the text reaches minSearchLength.
     * SearchTask reads it when it runs, not when it is created, and the "Nothing was found"
     * message shows it.
     */
    private String searchQuery;
    /**
     * True only when the remote config flag is on and weather is not disabled. It decides whether
     * open starts weatherCache and whether favorites get weather attached.
     */
    private boolean showWeather = true;
    /**
     * Selection that back presses and outside touches report. Home tracking, home changes and
     * close update it, and close resets it to null.
     */
    private String selectedId;
    private boolean selectedIsHome;
    /**
     * Cleared on each open and set by any edit to recents or home, so the SelectionResult tells
     * the receiver whether the stored list changed during this session.
     */
    private boolean recentsChanged;
    /**
     * Reused buffer for the view's visible bounds on screen, refilled on every ACTION_DOWN.
     */
    private Rect visibleRect = new Rect();
    private Fragment fragment;
    private LocationSelectListener hostCallback;
    private boolean shown;
    private LocationSearchView searchView;
    /**
     * Only touched in onDestroyView, where it is failed if set.
     */
    private Placeholder loader;
    /**
     * Computed by updateCurrentLocationFlag and read by createHomeItem to decide whether the home
     * row offers a current location action.
     */
    private boolean showCurrentLocationOption;
    private LocationManager locationManager = null;
    /**
     * Non-null while a one-off location fix started by startGeoRequest runs. While it runs,
     * createHomeItem marks the home row as pinned.
     */
    private GeoLocationRequestTask geoTask;
    private View containerView;
    /**
     * Suggestion whose location info is being downloaded. onInfoLoadFinished normalizes its id and
     * selects it.
     */
    private LocationItem pendingItem;
    private LocationInfoDownloadTask infoLoadTask;
    private boolean weatherDisabled;
    /**
     * Given by setToolbarState. When it equals STATE_OPEN, open pads the container's top by the
     * toolbar height.
     */
    private int toolbarState = ToolbarController.STATE_CLOSED;
    /**
     * Running suggestion download. It is deliberately kept after a failed download so retryLoad
     * can tell which kind of task to retry.
     */
    private JsonDownloadTask suggestionsTask;
    private SearchTask searchTask;
    private boolean expanded;
    private boolean personalizedAdsEnabled = true;
    private List<OrganizerItem> suggestions;
    private ActivityRouter activityLauncher;
    /**
     * Error event kept for retryLoad, which retries only when this, lastError and a live task are
     * all set.
     */
    private TaskEvent pendingResult;
    private RsError lastError;
    private Handler handler = new Handler();
    private WeatherCache weatherCache;
    /**
     * True only while setSearchText runs, so a search triggered by that text is posted at once
     * instead of after searchDelayMs.
     */
    private boolean settingText;
    private SearchViewAnimator closeAnimation;
    /**
     * Does nothing. It is attached only so that the view's cancel click has a listener.
     */
    private EventListener<Object> onCancelClick = (EventListener<Object>) (Object e) -> {
    };

    /**
     * Takes the rows at the event's two positions from the full view list and passes their ids to
     * swapRecents. The positions count the home row and any banner, and both rows must be
     * LocationItems for the casts to succeed.
     */
    private EventListener<ItemMoveEvent> onRecentsReordered = (EventListener<ItemMoveEvent>) (ItemMoveEvent e) -> {
        List<OrganizerItem> items = searchView.getItems();
        LocationItem fromItem = (LocationItem) items.get(e.toPosition);
        LocationItem toItem = (LocationItem) items.get(e.fromPosition);
        String to = fromItem.locationId;
        String from = toItem.locationId;
        locationManager.swapRecents(to, from);
    };

    private View.OnTouchListener outsideTouchListener = new OutsideTouchListener();
    /**
     * Same rule as handleBackPressed: in choose-home mode it returns to the recents list,
     * otherwise it closes with the current selection.
     */
    private EventListener<Object> onBackPressed = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            if (expanded) {
                showSearchResults();
            } else {
               selectAndClose(selectedId, selectedIsHome);
            }
        }
    };

    /**
     * For example, with a minimum of 3 and the panel not expanded, "" shows recents, "Lo" filters
     * recents by prefix locally, and "Lon" clears the list and schedules a server search. Text
     * shorter than the minimum in expanded mode only resets the view.
     */
    private EventListener<String> onSearchTextChanged = new EventListener<String>() {
        @Override
        public void onEvent(String text) {
            if (!TextUtils.isEmpty(text)) {
                text = text.trim();
            }
            logDebug("onSearchTextChanged: %s", text);
            // A previous SearchTask may still sit in the handler queue. Only its cancelled flag
            // stops it, so every edit sets the flag before any new task is made.
            searchQuery = null;
            if (searchTask != null) {
                searchTask.cancelled = true;
            }
            int minLength = minSearchLength(text);
            if (text.length() == 0 && !expanded) {
                showRecents();
            } else if (text.length() < minLength && !expanded) {
                resetSearchView();
                filterLocations(text);
            } else if (text.length() < minLength && expanded) {
                resetSearchView();
            } else {
                clearSuggestions();
                searchQuery = text;
                searchTask = new SearchTask();
                // During setSearchText, such as after voice input, the search runs on the next
                // loop without the debounce delay.
                if (settingText) {
                    handler.post(searchTask);
                } else {
                    handler.postDelayed(searchTask, searchDelayMs);
                }
            }
        }
    };

    /**
     * The one-shot result listener is registered before the recognizer starts, so the reply is not
     * missed. The first recognized phrase becomes the search text, and a failed, empty or
     * cancelled result changes nothing.
     */
    private EventListener onVoiceSearchClick = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (isAnimating()) return;
            Intent intent = VoiceRecognition.createIntent();
            activityLauncher.onResult.once((activityResult) -> {
                if (!activityResult.ok) return;
                Intent data = activityResult.data;
                List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results == null || results.isEmpty()) return;
                String match = results.get(0);
                setSearchText(match);
            });
            activityLauncher.start(fragment, intent);
        }
    };
    private EventListener<Event> onRetryLoad = (Event e) -> retryLoad();

    /**
     * Fires when a row is picked through the item controller. Any running home fix is cancelled
     * first, so its result cannot overwrite the home row after the selection.
     */
    private EventListener<OrganizerItem> onSuggestionSelected = (OrganizerItem item) -> {
        cancelGeoRequest();
        loadInfoSelected((LocationItem) item);
    };

    /**
     * Tapping the home row's toggle starts a one-off home detection instead of changing a
     * favorite. For other rows it flips the favorite flag and icon and moves the location to the
     * top of the manager's list. Unfavoriting drops its cached weather, because only favorites
     * show weather.
     */
    private EventListener<OrganizerItem> onFavoriteToggled = new EventListener<OrganizerItem>() {
        @Override
        public void onEvent(OrganizerItem organizerItem) {
            LocationItem item = (LocationItem) organizerItem;
            if (item.isHome) {
                onHomeRequested();
                return;
            }
            recentsChanged = true;
            boolean favoriteNow = !item.favorite;
            item.favorite = favoriteNow;
            item.iconId = favoriteIcon(favoriteNow);
            locationManager.setFavoriteLocationAndMoveToTop(item.locationId, favoriteNow);
            if (!favoriteNow) {
                weatherCache.invalidate(item.locationId);
            }
        }

    };

    private EventListener<Object> onSearchCancel = (Object e) -> cancelSearch();

    private EventListener<String> onFullSearchRequested = (String text) -> onFullSearch(text);
    private EventListener<ItemPropsRequest> onPropsPressed = (ItemPropsRequest request) -> handlePropsPressed(request);

    private EventListener<LocationManager.RecentMoved> onRecentMovedListener = (LocationManager.RecentMoved moved) -> onRecentMoved(moved.from, moved.to, moved.locationId);

    private EventListener<Integer> onRecentRemoved = new EventListener<Integer>() {
        @Override
        public void onEvent(Integer position) {
            // The position comes from the view and indexes the full list, including the home row,
            // so the row removed from the manager is the one the user swiped.
            LocationItem item = (LocationItem) searchView.getItems().get(position);
            locationManager.removeRecent(item.locationId);
            recentsChanged = true;
        }
    };
    /**
     * Unpins the home row first. Without permission or location service it switches to choose-home
     * mode. Otherwise trackHome turns on location tracking.
     */
    private EventListener<OrganizerItem> onTrackHomeRequested = new EventListener<OrganizerItem>() {
        @Override
        public void onEvent(OrganizerItem item) {
            cancelGeoRequest();
            if (item.pinned) {
                item.pinned = false;
                searchView.updateItem(0);
            }
            if (!hasLocationPermission()) {
                showEmptyState();
                return;
            }
            trackHome();
        }
    };
    /**
     * Registered for request code 20, the app settings screen opened from the permission dialog.
     * On return it recomputes the current location option and rebuilds the list, because
     * permissions may have changed.
     */
    private EventListener<ActivityRouter.Result> onActivityResult = (ActivityRouter.Result activityResult) -> {
        if (!isShown()) {
            return;
        }
        updateCurrentLocationFlagAndRecents();
    };

    /**
     * Any fix is stored in the manager as the home location. The visible list is then updated only
     * when its first row is the home row. When the selection is the "#home" alias, it is replaced
     * by the concrete id. A failed request shows a toast. In every case the task is dropped and
     * the row unpinned.
     */
    private EventListener onGeoLocationFinished =  new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTask();
            LocationInfo info = task.info;
            String locationId = info == null ? null : info.getId();
            logDebug("onGeoLocationRequestFinished: location=%s", locationId);
            if (info != null) {
                locationManager.selectHomeLocation(info);
            }
            List<OrganizerItem> items = searchView.getItems();
            // Home item must be always in first position
            LocationItem homeItem = items.isEmpty() || !items.get(0).isHome?null:(LocationItem) items.get(0);
            // The panel may have moved on to suggestions while the fix ran. In that case there is
            // no home row to update, so only the task is cleaned up.
            if (homeItem == null) {
                cancelGeoRequest();
                return;
            }
            if (info != null) {
                homeItem.title = getHomePrefix() + info.formatTitle();
                homeItem.locationId = info.getId();
                if ("#home".equals(locationManager.getSelectedId())) {
                    selectedId = homeItem.locationId;
                    selectedIsHome = true;
                }
            } else if (task.getError() != null) {
                Toast.makeText(fragment.getActivity(), RsLocale.get("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
            }
            cancelGeoRequest();
            homeItem.pinned = false;
            searchView.updateItem(0);
        }
    };

    /**
     * Consumes the event, shows the error with a retry option and keeps the event and error, so
     * retryLoad can restart this same download.
     */
    private EventListener onInfoLoadError = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent t = (TaskEvent) event;
            RsError error = infoLoadTask.getError();
            t.consume();
            showError(error);
            pendingResult = t;
            lastError = error;
        }
    };

    /**
     * Runs once per download. The error listener is removed here because only the finish listener
     * was registered with once.
     */
    private EventListener onInfoLoadFinished = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            logDebug("onInfoLoadFinish");
            boolean verbose = BuildFlags.verbose;
            infoLoadTask.onErrorSignal.remove(onInfoLoadError);
            // A cancelled download is dropped without touching the view or the selection.
            if (infoLoadTask.isCancelled()) {
                infoLoadTask = null;
                return;
            }
            hideProgress();
            infoLoadTask = null;
            // The id is normalized before use, so the selection and the home setting get the same
            // form as ids already in LocationInfoCollection.
            pendingItem.locationId = LocationIds.normalizeId(pendingItem.locationId);
            if (expanded) {
                setHomeLocation(pendingItem.locationId);
                selectAndClose(pendingItem.locationId, true);
                return;
            }
            selectItem(pendingItem);
        }
    };

    /**
     * Reposts to the handler, which is bound to the thread that built this controller, before
     * touching the view. By then the panel may be closed and searchView null, so that case
     * returns. A location with no matching row, index -1, is also ignored.
     */
    private final EventListener<String> onWeatherLoaded = locationId -> handler.post(() -> {
        AppLog.info("LocationSearchController", "onWeatherLoadingFinished: %s", locationId);
        LocationSearchView view = searchView;
        if(view == null) {
            return;
        }
        List<OrganizerItem> items = view.getItems();
        int index = ListUtil.indexOf(items, new ItemMatcher(this, locationId));
        if(index == -1) return;
        LocationItem item = (LocationItem) items.get(index);
        attachWeather(item);
        searchView.updateItem(index);
    });

    /**
     * Only rows with a local time are refreshed. These are favorites whose time zone differs from
     * home's, so rows without one keep none.
     */
    private final EventListener<Object> onTimeTick = x -> {
        List<OrganizerItem> items = searchView.getItems();
        for(int i = 0; i< items.size(); i++) {
            OrganizerItem organizerItem = items.get(i);
            if(!(organizerItem instanceof LocationItem)) continue;
            LocationItem item = (LocationItem) organizerItem;
            if (item.localTime == null) {
                continue;
            }
            AppLog.info("LocationSearchController", "onTimeTick: updating time for %s", item.locationId);
            updateItemTime(item);
            searchView.updateItem(i);
        }
    };

    private EventListener<Event> onCloseAnimationFinished = (Event e) -> finishClose();

    /**
     * Hides progress, shows the error and keeps the event, so retryLoad can restart the download.
     * suggestionsTask stays set for that check.
     */
    private EventListener onSuggestionsError = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TaskEvent t = (TaskEvent) event;
            Task2 task = suggestionsTask;
            hideProgress();
            RsError error = task.getError();
            t.consume();
            showError(error);
            lastError = error;
            pendingResult = t;
        }
    };

    private EventListener onSuggestionsLoaded = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The error listener is removed here because only the finish listener was registered
            // with once.
            TaskEvent t = (TaskEvent) event; JsonDownloadTask loader = suggestionsTask; hideProgress(); suggestionsTask.onErrorSignal.remove(onSuggestionsError);
            boolean ok = loader.getError() == null;
            logDebug("onSuggestionsLoadFinish: success=%b", ok);
            // On an error, onSuggestionsError has already shown the message, and suggestionsTask
            // is kept so a retry can find it.
            if(!ok) return;
            suggestionsTask = null;
            if(loader.isCancelled()) return;
            JsonElement reply = loader.getJson();
            // A reply that is not a JSON array is reported with its raw text and URL, thrown in
            // debug builds, and otherwise shown to the user as an empty result.
            if(!(reply instanceof JsonArray)) {
                ErrorReporter.setExtra("debugData", loader.getRawJson());
                ErrorReporter.setExtra("url", loader.getUrl());
                IllegalStateException error = new IllegalStateException("Not JsonArray");
                if(BuildFlags.debug) throw error;
                ErrorReporter.report(error);
                String errorLabel = RsLocale.format("Nothing was found for \"{0}\"", searchQuery);
                searchView.showMessage(errorLabel);
                return;
            }
            JsonArray json = JsonElementKt.getJsonArray(reply);
            logDebug("onSuggestionsLoadFinish: size=%d", json.size());
            if (json.size() == 0) {
                if (searchQuery != null) {
                    String errorLabel = RsLocale.format("Nothing was found for \"{0}\"", searchQuery);
                    searchView.showMessage(errorLabel);
                }
                return;
            }
            // Each object supplies geoname_id as the id, value as the title and feature_code. The
            // code "AIRP" gets the airport icon. Suggestion rows hide weather and menus.
            List<OrganizerItem> suggested = new ArrayList<>(json.size());
            for (int i = 0; i < json.size(); i++) {
                try {
                    JsonObject location = (JsonObject) json.get(i);
                    String id = JsonHelper.getString(location, "geoname_id");
                    String title = JsonHelper.getString(location, "value");
                    String featureCode = JsonHelper.getString(location, "feature_code");
                    LocationItem item = new LocationItem();
                    item.title = title;
                    item.locationId = id;
                    item.weatherVisible = false;
                    item.menuVisible = false;
                    if ("AIRP".equals(featureCode)) {
                        item.iconId = R.drawable.ic_airport_24px;
                    }
                    item.isSuggestion = true;
                    suggested.add(item);
                } catch(Exception e) {
                    if(BuildFlags.debug) {
                        RuntimeException wrapped = new RuntimeException("searchUrl=" + loader.getUrl());
                        wrapped.initCause(e);
                        throw wrapped;
                    }
                    // In release builds one malformed element ends the loop and keeps the rows
                    // before it. For example, five elements with a bad third one give two
                    // suggestions.
                    break;
                }
            }
            // Kept so that searchAfterDelay can leave these rows on screen, without the progress
            // state, while the next query loads.
            suggestions = suggested;
            showSuggestions(suggested);
        }
    };

    public LocationSearchController(Fragment fragment) {
        this.fragment = fragment;
        // The location manager comes from the app model and outlives this controller. That is why
        // bindView's listener on it must be removed in detachListeners.
        locationManager = App.getInstance().getModel().getLocationManager();
        weatherCache = new WeatherCache();
        updateShowWeather();
        clockTicker = new TimeTicker();
    }

    /**
     * Returns a copy, so the caller's list is not changed. A banner is added only when ads are
     * enabled, the user is not premium, the store is not the one excluded value, and either there
     * have been at least 50 sessions or this is a beta build.
     */
    private List<OrganizerItem> insertAdItem(List<OrganizerItem> list) {
        List<OrganizerItem> result;
        result = new ArrayList<>(list);
        AdsPolicy adPolicy = App.getInstance().getModel().getAdsPolicy();
        boolean adsAllowed = adPolicy.isAdsEnabled() && !adPolicy.isPremium() && PlatformInfo.store != AppConfig.Store.HUAWEI && (GeneralOptions.getActivitySessionCount() >= 50L || BuildFlags.beta) &&
                list.size() > 4;
        if (adsAllowed) {
            BannerItem b = new BannerItem("ca-app-pub-0000000000000000/0000000000");
            result.add(4, b);
        }
        return result;
    }

    /**
     * The finish listener is removed before cancelling, so a cancelled task never reaches
     * onGeoLocationFinished. Must run on the main thread.
     */
    private void cancelGeoRequest() {
        RsUtil.checkMainThread();
        if (geoTask != null) {
            logDebug("cancelGeoRequest: task cancelled");
            geoTask.onFinishSignal.remove(onGeoLocationFinished);
            geoTask.cancel();
            geoTask = null;
        }
    }

    /**
     * Both listeners are removed before cancelling, so neither the error handler nor the finish
     * handler runs for a task that was abandoned.
     */
    private void cancelInfoLoad() {
        if (infoLoadTask != null) {
            logDebug("cancelInfoLoadTask: task cancelled");
            infoLoadTask.onErrorSignal.remove(onInfoLoadError);
            infoLoadTask.onFinishSignal.remove(onInfoLoadFinished);
            infoLoadTask.cancel();
            infoLoadTask = null;
        }
    }

    /**
     * The forgotten suggestions make the next server search show progress again. State 4, the one
     * showEmptyState uses, is restored in expanded mode, and state 0 otherwise.
     */
    private void resetSearchView() {
        suggestions = null;
        cancelSearch();
        searchView.clearMessage();
        if (expanded) {
            searchView.setState(4);
        } else {
            searchView.setState(0);
        }
    }

    /**
     * Does nothing when the stub already holds no child, so it is safe after an earlier removal.
     */
    private void removeSearchView() {
        ViewGroup searchViewStub = (ViewGroup) findActivityViewById(R.id.search_container);
        if(searchViewStub == null || searchViewStub.getChildCount() == 0) return;
        if (searchView != null) searchView.dispose();
        searchViewStub.removeAllViews();
        searchView = null;
    }

    private void onHomeRequested() {
        detectHome();
    }

    /**
     * All finish listeners are removed, so a cancelled download never reaches onSuggestionsLoaded.
     * The pending SearchTask can only be stopped through its flag, because it stays in the handler
     * queue.
     */
    private void cancelSearch() {
        if (suggestionsTask != null) {
            logDebug("cancelSearch: task canceled");
            suggestionsTask.onFinishSignal.removeAll();
            suggestionsTask.cancel();
        }
        suggestionsTask = null;
        if (searchTask != null) searchTask.cancelled = true;
        searchTask = null;
    }

    /**
     * Search submitted from the keyboard. A running home fix and the pinned home row are dropped
     * first. Empty text is ignored, and text shorter than 3 characters gets a hint. Otherwise the
     * full search screen opens.
     */
    private void onFullSearch(String text) {
        cancelGeoRequest();
        clearHomeLoading();
        if (!TextUtils.isEmpty(text)) {
            text = text.trim();
        }
        logDebug("onFullSearch: %s", text);
        if (searchTask != null) searchTask.cancelled = true;
        int minLength = minSearchLength(text);
        int length = text.length();
        if (length == 0) return;
        boolean coordinates = CoordinateUtil.instance.isCoordinate(text);
        // Coordinates need only one character, so this branch fires only for non-coordinate text
        // of 1 or 2 characters, such as "Lo".
        if (length < minLength && !coordinates) {
            searchView.showHint(RsLocale.get("Enter at least 3 characters"));
            return;
        }
        launchLocationSearch(text);
    }

    /**
     * The option is offered when tracking is off outside a home search, or when tracking is on but
     * fine location permission or the location service is missing. For example, tracking on with
     * permission granted but the service off gives true.
     */
    private void updateCurrentLocationFlag() {
        showCurrentLocationOption = !homeSearch && !locationManager.isGeoLocationEnabled();
        boolean hasAccessPermission = PermissionUtil.isGranted(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION");
        boolean locationServiceEnabled = IntentLauncher.isLocationServiceEnabled(getHostActivity());
        if (locationManager.isGeoLocationEnabled() && (!hasAccessPermission || !locationServiceEnabled)) {
            showCurrentLocationOption = true;
        }
    }

    /**
     * Runs after the close animation, or directly when it is skipped. The view is removed last
     * because the earlier steps still call into it.
     */
    private void finishClose() {
        containerView.setVisibility(View.INVISIBLE);
        searchView.onClosed();
        if(closeAnimation != null) {
            closeAnimation.dispose();
            closeAnimation = null;
        }
        onClose.fire();
        if(clockTicker.isRunning()) clockTicker.stop();
        clockTicker.onTick.remove(onTimeTick);
        weatherCache.onLoaded.remove(onWeatherLoaded);
        removeSearchView();
    }

    /**
     * Below API 23 the permission is granted at install, so only the location service is checked.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23 && !PermissionUtil.isGranted(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            return false;
        }
        return IntentLauncher.isLocationServiceEnabled(getHostActivity());
    }

    private List<OrganizerItem> getCollectedRecents() {
        // In a first home selection the list holds at most one row, the location found by IP, with
        // no home row, weather or banner.
        if (homeSearch) {
            List<OrganizerItem> list = new ArrayList<>();
            IpLocationInfo ipInfo = locationManager.getIpLocationInfo();
            if(ipInfo != null) {
                LocationInfoCollection collection = LocationInfoCollection.geti();
                LocationInfo info = collection.get(ipInfo.getLocationId());
                LocationItem item = new LocationItem();
                item.title = info.getName();
                item.locationId = info.getId();
                item.weatherVisible = false;
                list.add(item);
            }
            return list;
        }
        // Otherwise the home row comes first, then each recent with known info. Ids missing from
        // the collection are logged and skipped. The banner is inserted last.
        List<String> recents = locationManager.getRecentLocations();
        LocationInfoCollection collection = LocationInfoCollection.geti();
        List<OrganizerItem> list = new ArrayList<>(recents.size());
        LocationItem home = createHomeItem();
        if (weatherDisabled) {
            home.menuVisible = false;
            home.actionVisible = false;
            home.iconId = 0;
        }

        list.add(home);
        int n = recents.size();
        for (int i = 0; i < n; i++) {
            String id = recents.get(i);
            LocationInfo info = collection.get(id);
            if (info == null) {
                AppLog.warn(String.format("collectRecents: info null for id %s", id));
                continue;
            }
            LocationItem item = new LocationItem();
            item.title = info.getName();
            item.locationId = id;
            item.weatherVisible = true;
            // Favorites get a drag handle and can be moved, and non-favorites get a favorite icon
            // and a menu. Favorites also get weather when it is shown.
            boolean isFavorite = locationManager.isFavorite(id);
            if(isFavorite) {
                item.iconId = R.drawable.ic_baseline_drag_handle_24_v;
            } else {
                item.iconId = favoriteIcon(isFavorite);
            }
            item.movable = isFavorite && !weatherDisabled;
            item.favorite = isFavorite;
            item.menuVisible = !isFavorite;
            if(isFavorite) {
                Analytics.logEvent("favourite_location_weather_required", null);
                if(showWeather) attachWeather(item);
                float timeZone = info.getTimeZone();
                LocationInfo homeInfo = collection.get(locationManager.resolveId("#home"));
                // Local time is shown only when the favorite's zone differs from home's. For
                // example, a home at UTC+0 and a favorite at UTC+3 show the favorite's clock,
                // while two UTC+0 locations do not.
                if(!weatherDisabled && homeInfo.getTimeZone() != timeZone) {
                    item.localTime = App.getInstance().getTimeFormatter().format(TimeUtils.toLocalTime(System.currentTimeMillis(), timeZone), false, true);
                }
            } else {
                item.weather = null;
                item.weatherLoading = false;
                item.localTime = null;
            }
            // With weather disabled, every row is stripped of icon, menu, weather and time,
            // whatever the branches above set.
            if (weatherDisabled) {
                item.iconId = 0;
                item.menuVisible = false;
                item.weatherVisible = false;
                item.localTime = null;
            }
            list.add(item);
        }
        return insertAdItem(list);
    }

    /**
     * When tracking is on with permission and service, the row shows the last location fix, if
     * there is one, with the near-me icon and no menu. Otherwise it shows the resolved "#home"
     * location. With no known info, the title becomes "Home ?" and the id null.
     */
    private LocationItem createHomeItem() {
        LocationItem item = new LocationItem();
        item.iconId = R.drawable.ic_my_location_grey_24dp;
        item.subtitle = RsLocale.get("\"Home\" is opened on app launch");
        String id = locationManager.resolveId("#home");
        boolean showCurrentOption = false;
        if (locationManager.isGeoLocationEnabled() && PermissionUtil.isGranted(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION") && IntentLauncher.isLocationServiceEnabled(getHostActivity())) {
            showCurrentOption = true;
        }
        if (showCurrentOption) {
            String lastId = locationManager.getLastGeoLocationId();
            if (lastId != null) {
                id = lastId;
            }
            item.iconId = R.drawable.ic_near_me_grey_24dp;
        }

        LocationInfo info = id == null ? null : LocationInfoCollection.geti().get(id);
        String title = info == null ? null : (getHomePrefix() + info.formatTitle());
        item.title = title == null ? RsLocale.get("Home") + " ?" : title;
        item.locationId = info == null ? null : info.getId();
        item.weatherVisible = !weatherDisabled;
        item.isHome = true;
        item.menuVisible = !showCurrentOption;
        // A running one-off fix marks the row as pinned, which onGeoLocationFinished and
        // clearHomeLoading later undo.
        if (!showCurrentOption && geoTask != null) {
            item.pinned = true;
        }
        // The action offers "Use current location" when permission and service are present, and
        // otherwise a change-home label with no icon, because tracking cannot start yet.
        if (!showCurrentOption && showCurrentLocationOption) {
            item.actionVisible = true;
            item.actionLabel = RsLocale.get("Use current location");
            item.actionIconId = R.drawable.ic_near_me_white_24dp_v;
            if (!hasLocationPermission()) {
                item.actionLabel = RsLocale.get(RsLocale.getOrNull("Change \"Home\"") == null ? "Change" : "Change \"Home\"");
                item.actionIconId = 0;
            }
        }
        return item;
    }

    private void detachListeners() {
        containerView.setOnTouchListener(null);
        if(searchView != null) searchView.dispose();
        // The manager outlives the panel, so its listener must be removed here or it would keep
        // calling into a closed view.
        locationManager.onRecentMoved.remove(onRecentMovedListener);
    }

    /**
     * A denial changes nothing. On a grant, tracking is enabled, the home is fixed to the last
     * location fix, and the panel closes, reporting a null id as home.
     */
    private void onHomePermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        enableGeoLocation();
        recentsChanged = true;
        selectedIsHome = true;
        selectedId = "#home";
        String fixedHomeId = locationManager.getLastGeoLocationId();
        AppLog.info("LocationSearchController", "onInitialHomeSearchPermissionResult: fixedId=%s", fixedHomeId);
        locationManager.setFixedHomeId(fixedHomeId);
        locationManager.setGeoLocationEnabled(true);
        selectAndClose(null, true);
    }

    /**
     * Menu ids: 0 opens full search, 1 removes the recent, 2 opens properties, 3 makes the
     * location home, and 4 toggles favorite. Any other id throws.
     */
    private void onMenuItemSelected(SelectionEvent event) {
        LocationItem item = event.getItem();
        logDebug("onMenuItemSelected: item id=%d, item=%s", event.getId(), event.getItem());
        switch (event.getId()) {
            case 0:
                launchLocationSearch("");
                break;
            case 1:
                locationManager.removeRecent(item.locationId);
                recentsChanged = true;
                int position = searchView.getItems().indexOf(item);
                searchView.removeItem(position);
                break;
            case 2:
                openLocationProperties(item);
                break;
            // The location becomes the fixed home with tracking off. The manager is refreshed, and
            // the location is removed from recents, since it now shows as the home row.
            case 3:
                setHomeLocation(item.locationId);
                updateCurrentLocationFlag();
                locationManager.invalidate();
                locationManager.apply();
                locationManager.removeRecent(item.locationId);
                recentsChanged = true;
                showRecents();
                break;
            case 4:
                onFavoriteToggled.onEvent(item);
                break;
            default:
                throw new IllegalArgumentException("Unexpected item id " + event.getId());
        }
    }

    /**
     * Index 0 is always the home row when recents are shown.
     */
    private void updateHomeItem() {
        LocationItem item = createHomeItem();
        searchView.setItem(0, item);
    }

    /**
     * Converts the current time by the location's zone offset. The location must be in
     * LocationInfoCollection.
     */
    private void updateItemTime(LocationItem item) {
        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.get(item.locationId);
        item.localTime = App.getInstance().getTimeFormatter().format(TimeUtils.toLocalTime(System.currentTimeMillis(), info.getTimeZone()), false, true);
    }

    /**
     * The search screen runs while the main fragment counts as busy. The count is lowered only
     * when the result's first arg is true. A null intent, with no server URL, does nothing.
     */
    private void launchLocationSearch(String query) {
        Intent intent = createLocationSearchIntent(fragment.getActivity(), query, false);
        if (intent == null) {
            return;
        }
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).incrementBusy();
        }
        activityLauncher.onResult.once((activityResult) -> {
            if (!isShown()) {
                return;
            }
            onLocationSearchResult(activityResult.ok, true, activityResult.data);
            if (fragment instanceof MainFragment && ((Boolean) activityResult.args[0])) {
                ((MainFragment) fragment).decrementBusy();
            }
        });
        activityLauncher.start(fragment, intent);
    }

    /**
     * Returns null when the location server URL is unknown, so callers must check for null.
     * CLEAR_TOP reuses a search screen already in the task instead of stacking another one.
     */
    public static Intent createLocationSearchIntent(Context context, String query, boolean showRecents) {
        Intent intent = new Intent(context, LocationSearchActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("android.intent.action.SEARCH");
        intent.putExtra("query", query);
        String serverUrl = YoServer.locationServerUrl;
        if (serverUrl == null) {
            AppLog.warning("locationServerUrl is null, skipped");
            return null;
        }
        intent.putExtra("extraServerUrl", serverUrl);
        intent.putExtra("extraLanguage", RsLocale.toLanguageCode(RsLocale.getLocale()));
        intent.putExtra("extra_show_recents", showRecents);
        return intent;
    }

    /**
     * The home row is addressed by the "#home" alias, so the properties screen edits home itself
     * and not the location it points to at the moment. An empty id throws.
     */
    private void openLocationProperties(LocationItem item) {
        String locationId;
        if (item.isHome) {
            locationId = "#home";
        } else {
            locationId = item.locationId;
        }
        if (TextUtils.isEmpty(locationId)) throw new RuntimeException("locationId can't be null");
        Bundle args = new Bundle();
        args.putString("extra_location_id", locationId);
        args.putBoolean("extra_is_home", item.isHome);
        // Request code 9 goes to the host through onOpenActivity, and the host starts the screen.
        OpenActivityEvent request = new OpenActivityEvent(9, args);
        onOpenActivity.dispatch(request);
    }

    private boolean isAnimating() {
        return openAnimation != null || closeAnimation != null;
    }

    /**
     * A null id is thrown in debug builds and logged otherwise. Any earlier download is cancelled
     * first, so only one info task exists at a time.
     */
    private void loadInfo(String locationId) {
        logDebug("loadInfo: %s", locationId);
        if (locationId == null) {
            if (BuildFlags.debug) throw new RuntimeException("locationId is null, unexpected");

            // yes, this must not happen
            AppLog.error("LocationSearchController.loadInfo(), locationId=null", StackTrace.current());
            return;
        }

        cancelInfoLoad();
        resetSearchView();
        showProgress();
        boolean verbose = BuildFlags.verbose;
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = "LocationSearchController";
        infoLoadTask = new LocationInfoDownloadTask(request, locationManager);
        infoLoadTask.setUserCanRetryAfterError(true);
        infoLoadTask.onErrorSignal.add(onInfoLoadError);
        // The error listener stays for retries, while the finish listener runs once and removes
        // the error listener itself.
        infoLoadTask.onFinishSignal.once(onInfoLoadFinished);
        infoLoadTask.manual = true;
        infoLoadTask.start();
    }

    /**
     * Fixes home to the given id and turns tracking off, so the chosen location wins over location
     * fixes.
     */
    private void setHomeLocation(String id) {
        selectedIsHome = true;
        selectedId = id;
        locationManager.setFixedHomeId(id);
        locationManager.setGeoLocationEnabled(false);
    }

    private void bindView(View container) {
        containerView = container;

        container.setOnTouchListener(outsideTouchListener);

        // The view may already have been created by the caller of the second open, so it is
        // created only when needed.
        if (!searchView.isCreated()) {
            searchView.create();
        }
        // The current location click acts only in choose-home mode or a first home selection. In
        // the recents list, the home row's own action handles this.
        searchView.onCurrentLocationClick.add(e -> {
            if (expanded || homeSearch) {
                trackHome();
            }
        });
        searchView.onBack.add(onBackPressed);
        searchView.onTextChange.add(onSearchTextChanged);
        searchView.onSearchCancel.add(onSearchCancel);
        searchView.onFullSearch.add(onFullSearchRequested);
        searchView.onVoiceClick.add(onVoiceSearchClick);
        boolean hasVoiceMode = VoiceRecognition.isAvailable(fragment.getContext());
        // The item controller's signals map as follows: updated selects a row, clicks opens
        // properties, added toggles a favorite, and deleted starts home tracking.
        searchView.getItemController().updated.add(onSuggestionSelected);
        searchView.getItemController().clicks.add(onPropsPressed);
        searchView.getItemController().added.add(onFavoriteToggled);
        searchView.getItemController().deleted.add(onTrackHomeRequested);
        searchView.onRetry.add(onRetryLoad);
        searchView.setVoiceEnabled(hasVoiceMode);
        searchView.onRecentRemove.add(onRecentRemoved);
        searchView.onItemMove.add(onRecentsReordered);
        searchView.onCancelClick.add(onCancelClick);
        locationManager.onRecentMoved.add(onRecentMovedListener);
        searchView.setPersonalizedAdsEnabled(personalizedAdsEnabled);
    }

    /**
     * Turns tracking on and applies it, rebuilds whichever list is showing, and selects the last
     * location fix as home.
     */
    private void enableGeoLocation() {
        locationManager.setGeoLocationEnabled(true);
        locationManager.invalidate();
        locationManager.apply();
        showCurrentLocationOption = false;
        if(!expanded && !homeSearch) {
            showRecents();
        } else {
            showSearchResults();
        }
        selectedId = locationManager.getLastGeoLocationId();
        selectedIsHome = true;
    }

    public void restoreState(Bundle savedState) {
        homeSearchStarted = savedState.getBoolean("KEY_HOME_SEARCH_STARTED");
        logDebug("onRestoreInstanceState: myIsHomeSearchStarted=%b", homeSearchStarted);
    }

    private void showError(RsError error) {
        logDebug("showError");
        searchView.showError(error.getMessageText());
    }

    /**
     * Keeps rows whose title starts with the text, ignoring case. The home title is matched
     * without its "Home: " prefix. For example, "lo" matches "Home: London" and "Los Angeles" but
     * not "Oslo". The banner is skipped, and matches lose icons and actions.
     */
    private void filterLocations(String text) {
        List<OrganizerItem> recents = getCollectedRecents();
        List<OrganizerItem> result = new ArrayList<>();
        String lowercase = text.toLowerCase();
        for(int i = 0, n = recents.size(); i < n; i++) {
            OrganizerItem o = recents.get(i);
            if(!(o instanceof LocationItem)) continue;

            LocationItem item = (LocationItem) o;
            String title = item.title;
            if(o.isHome) title = title.replace(getHomePrefix(), "");
            item.iconId = 0;
            item.actionVisible = false;
            if(title.toLowerCase().startsWith(lowercase)) result.add(o);
        }
        searchView.setItems(result, true);
    }

    /**
     * The dialog's button opens the app settings with request code 20, and onActivityResult
     * rebuilds the list on return.
     */
    private void showPermissionDeniedDialog() {
        Activity context = getHostActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setMessage(RsLocale.get("YoWindow was denied location access.") + " " + RsLocale.get("Enable location access in YoWindow system settings."));
        b.setPositiveButton(RsLocale.format("Open {0}", RsLocale.getSettingsLabel()), (dialog, which) -> {
            openLocationSettings();
            if (expanded) {
                showSearchResults();
            }
        });
        AlertDialog dialog = b.create();
        dialog.show();
    }

    private void showProgress() {
        logDebug("showProgress");
        searchView.setState(1);
    }

    /**
     * The ticker is attached and started only once per panel session. Later calls only replace the
     * rows.
     */
    private void showRecents() {
        List<OrganizerItem> recents = getCollectedRecents();
        searchView.setItems(recents, true);
        if(weatherDisabled || clockTicker.isRunning()) return;
        clockTicker.onTick.add(onTimeTick);
        clockTicker.start();
    }

    private void showSuggestions(List<OrganizerItem> suggestions) {
        logDebug("showSuggestions: count %d", suggestions.size());
        searchView.setState(0);
        searchView.setItems(suggestions, true);
    }

    /**
     * Enters choose-home mode. Here a picked row, a search result or the current location click
     * sets the fixed home.
     */
    private void showEmptyState() {
        expanded = true;
        searchView.resetInput();
        searchView.setState(4);
        searchView.expand();
    }

    /**
     * The finish listeners are removed before disposal, so an interrupted show never runs
     * onShowAnimationFinished or fires onOpen.
     */
    private void stopOpenAnimation() {
        logDebug("stopOpenAnimation");
        openAnimation.onFinish.removeAll();
        openAnimation.dispose();
        openAnimation = null;
    }

    /**
     * Checks in order: location service, permanent denial, then runtime permission, and only then
     * turns tracking on. Each failing step leaves tracking off.
     */
    private void trackHome() {
        logDebug("trackHome()");
        if (!IntentLauncher.isLocationServiceEnabled(getHostActivity())) {
            IntentLauncher.requestLocationService(getHostActivity());
            if (expanded) showSearchResults();
            return;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (IntentLauncher.isPermissionPermanentlyDenied(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                showPermissionDeniedDialog();
                return;
            }

            if (!PermissionUtil.isGranted(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onResult(int[] results) {
                        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                        // In a first home selection, the result goes to onHomePermissionResult,
                        // which closes the panel on a grant.
                        if(homeSearch) {
                            onHomePermissionResult(granted);
                            return;
                        }
                        if (granted) {
                            enableGeoLocation();
                        } else {
                            showEmptyState();
                        }
                    }
                });
                return;
            }
        }

        enableGeoLocation();
    }

    /**
     * Leaves choose-home mode and shows the recents list, restoring the expanded or collapsed size
     * that animateShow holds.
     */
    private void showSearchResults() {
        expanded = false;
        searchView.resetInput();
        searchView.setState(0);
        searchView.resetScroll();
        showRecents();
        cancelSearch();
        if(animateShow) {
            searchView.expand();
        } else {
            searchView.collapse(true);
        }
    }

    private View findActivityViewById(int id) {
        return fragment.getActivity().findViewById(id);
    }

    private Activity getHostActivity() {
        return fragment.getActivity();
    }

    /**
     * onOpen is dispatched only once the show animation ends, not when open returns.
     */
    private void onShowAnimationFinished() {
        logDebug("onShowAnimationFinished");
        if(openAnimation != null) {
            openAnimation.dispose();
            openAnimation = null;
        }
        onOpen.dispatch(null);
    }

    private void logDebug(String s, Object... args) {
        AppLog.debug("LocationSearchController", s, args);
    }

    /**
     * This is like trackHome, except that it asks for a one-off geolocation fix through
     * startGeoRequest instead of turning on tracking.
     */
    private void detectHome() {
        logDebug("detectHome()");

        if (!IntentLauncher.isLocationServiceEnabled(getHostActivity())) {
            IntentLauncher.requestLocationService(getHostActivity());
            return;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (IntentLauncher.isPermissionPermanentlyDenied(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                showPermissionDeniedDialog();
                return;
            }
            if (!PermissionUtil.isGranted(fragment.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onResult(int[] results) {
                        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                        // A denial leads to choose-home mode in a normal session, or to no change
                        // in a first home selection.
                        if (!granted) {
                            if(homeSearch) {
                                onHomePermissionResult(false);
                            } else {
                                showEmptyState();
                            }
                            return;
                        }
                        if(homeSearch) {
                            onHomePermissionResult(true);
                            return;
                        }
                        // After a grant outside a home selection, a single location fix is
                        // requested and tracking stays off.
                        startGeoRequest();
                    }
                });
                return;
            }
        }

        startGeoRequest();
    }

    /**
     * The home row is pinned and shows its action while the fix runs. The request times out after
     * 10 seconds, and at most one task runs, so a second call returns.
     */
    private void startGeoRequest() {
        LocationItem homeItem = (LocationItem) searchView.getHomeItem();
        homeItem.pinned = true;
        homeItem.actionVisible = true;
        searchView.updateItem(0);
        RsUtil.assertNull(geoTask, "GeoLocationRequestTask already running");
        if (geoTask != null) return;
        GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor) locationManager.getGeoLocationMonitor();
        geoTask = new GeoLocationRequestTask(geoLocationMonitor);

        geoTask.onFinishSignal.add(onGeoLocationFinished);
        geoTask.timeoutMs = 10000L;
        geoTask.start();
    }

    /**
     * The pinned home row and any home fix are dropped first, so a late fix cannot change the row
     * while properties are open.
     */
    private void handlePropsPressed(ItemPropsRequest request) {
        logDebug("onPropsPressed: %s", request.item);
        clearHomeLoading();
        cancelGeoRequest();
        LocationItem item = (LocationItem) request.item;
        if(BuildFlags.beta) {
            propsMenu.selected.once(new EventListener<SelectionEvent>() {
                @Override
                public void onEvent(SelectionEvent event) {
                    onMenuItemSelected(event);
                }
            });
            propsMenu.show(fragment.getActivity(), request.view, item);
        } else {
            openLocationProperties(item);
        }
    }

    /**
     * Runs when a SearchTask fires. With no server URL, it stops without a download.
     */
    private void searchAfterDelay(String query) {
        logDebug("search: %s", query);
        cancelSearch();
        if (query == null) {
            return;
        }
        String server = YoServer.locationServerUrl;
        String lang = RsLocale.toServerLanguage(RsLocale.getCurrentLanguage());
        String url = LocationServer.geti().composeLocationSearchUrl(server, query, lang, 30, "search");
        RsUtil.assertNotNull(url, "searchUrl null");
        if (url == null) {
            return;
        }
        boolean hasSuggestions = false;
        // When suggestions from an earlier query exist, they stay on screen instead of the
        // progress state until the new reply replaces them.
        if (query.length() >= minSearchLength(query)) {
            List<OrganizerItem> list = suggestions;
            if (list != null && !list.isEmpty()) {
                hasSuggestions = true;
            }
        }
        if (!hasSuggestions) {
            showProgress();
        }
        JsonDownloadTask task = new JsonDownloadTask(url);
        task.setUserCanRetryAfterError(true);
        task.onErrorSignal.add(onSuggestionsError);
        // Only the finish listener runs once. The error listener is removed in
        // onSuggestionsLoaded, so retries still reach onSuggestionsError.
        task.onFinishSignal.once(onSuggestionsLoaded);
        suggestionsTask = task;
        task.start();
    }

    /**
     * A pending info download is cancelled first, so it cannot select a second time. A null id
     * closes without animation and reports no choice. Otherwise the panel closes with animation,
     * and the host callback runs before selectionSignal.
     */
    private void selectAndClose(String id, boolean home) {
        logDebug("selectLocationAndClose: id=%s, home=%b", id, home);

        cancelInfoLoad();
        if (id == null) {
            close(true);
            selectionSignal.dispatch(new SelectionResult(null, home, recentsChanged));
            return;
        }
        // In a first home selection every choice is reported as home, whatever the row was.
        if (homeSearch) home = true;
        close(false);
        if(hostCallback != null) hostCallback.onLocationSelected(id, home);
        selectionSignal.dispatch(new SelectionResult(id, home, recentsChanged));
    }

    private void selectItem(LocationItem item) {
        if (item == null) {
            selectAndClose(null, false);
            return;
        }
        selectAndClose(item.locationId, item.isHome);
    }

    /**
     * A non-home id missing from LocationInfoCollection is downloaded first and selected in
     * onInfoLoadFinished. Otherwise it is normalized and selected at once, becoming the fixed home
     * in choose-home mode.
     */
    private void loadInfoSelected(LocationItem item) {
        logDebug("onSuggestionSelected: %s", item);
        String locationId = item.locationId;
        if (LocationInfoCollection.geti().getOrNull(locationId) == null && !item.isHome) {
            pendingItem = item;
            loadInfo(locationId);
            return;
        }
        String normalizedId = item.locationId = LocationIds.normalizeId(locationId);
        if (expanded) {
            setHomeLocation(normalizedId);
            selectAndClose(item.locationId, true);
            return;
        }
        selectItem(item);
    }

    /**
     * Rebuilds recents from the manager, then finds the moved id in both the old view list and the
     * new list. When the indexes differ, the row is moved in the view, and both positions are
     * refreshed.
     */
    private void onRecentMoved(int fromIndex, int toIndex, String locationId) {
        logDebug("handleRecentMoved: %s  %d -> %d", locationId, fromIndex, toIndex);
        List<OrganizerItem> items = searchView.getItems();
        List<OrganizerItem> recents = getCollectedRecents();
        searchView.updateItems(recents, false);
        int position = ListUtil.indexOf(recents, new ListUtil.ListCondition<OrganizerItem>() {
            @Override
            protected boolean condition() {
                if (!(item instanceof LocationItem)) {
                    return false;
                }
                LocationItem o = (LocationItem) item;
                return TextUtils.equals(o.locationId, locationId);
            }
        });

        if (fromIndex != toIndex) {
            int oldPosition = ListUtil.indexOf(items, new ListUtil.ListCondition<OrganizerItem>() {
                @Override
                protected boolean condition() {
                    if (!(item instanceof LocationItem)) {
                        return false;
                    }
                    LocationItem o = (LocationItem) item;
                    return TextUtils.equals(o.locationId, locationId);
                }
            });
            searchView.moveItem(oldPosition, position);
            searchView.updateItem(oldPosition);
        }
        searchView.updateItem(position);
    }

    /**
     * A cancelled search restores recents when opened from the panel. An empty id does nothing.
     * Choose-home mode makes the result home. A plain search from elsewhere selects and closes.
     * Otherwise the result becomes home, and recents are rebuilt.
     */
    public void onLocationSearchResult(boolean ok, boolean openedFromMain, Intent data) {
        logDebug("onLocationSearchResult");

        RsUtil.checkMainThread();

        if (!ok) {
            if (openedFromMain) {
                showRecents();
            }
            return;
        }

        String locationId = data.getStringExtra("extraLocationId");

        if (TextUtils.isEmpty(locationId)) {
            return;
        }

        logDebug("onLocationSearchResult: %s", locationId);
        if (expanded) {
            setHomeLocation(locationId);
            selectAndClose(locationId, true);
            return;
        }
        if (!homeSearchStarted && !openedFromMain) {
            selectAndClose(locationId, false);
            return;
        }
        homeSearchStarted = false;
        setHomeLocation(locationId);
        updateCurrentLocationFlag();
        // The manager is refreshed only when the search was opened from the panel.
        if (openedFromMain) {
            locationManager.invalidate();
            locationManager.apply();
        }
        showRecents();
    }

    private void clearSuggestions() {
        searchView.setItems(Collections.<OrganizerItem>emptyList(), true);
    }

    /**
     * filterLocations strips this same prefix, so both must use the same localized text.
     */
    private String getHomePrefix() {
        return RsLocale.get("Home") + ": ";
    }

    private void hideProgress() {
        logDebug("hideProgress");
        searchView.setState(0);
    }

    private void openLocationSettings() {
        Intent intent = IntentLauncher.createAppSettingsIntent(fragment.getActivity());
        activityLauncher.startForResult(20, fragment, intent);
    }

    /**
     * Filled heart for a favorite, outlined heart otherwise.
     */
    private int favoriteIcon(boolean isFavorite) {
        return isFavorite ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
    }

    public boolean isFirstHomeSelection() {
        return homeSearch;
    }

    public void onResume() {
        logDebug("onResume");
        // Refreshes the home row on return only when tracking is on and the plain recents list is
        // showing, since permissions or the service may have changed meanwhile.
        if(locationManager.isGeoLocationEnabled() && searchView.getState() == 0 && searchView.isShowingRecents()) {
            updateHomeItem();
        }
    }

    /**
     * Returns true when the press was used: in choose-home mode it returns to recents, otherwise
     * it closes with the current selection. Returns false when the panel is hidden.
     */
    public boolean handleBackPressed() {
        if (shown) {
            if (expanded) {
                showSearchResults();
                return true;
            }
            selectAndClose(selectedId, selectedIsHome);
            return true;
        }
        return false;
    }

    /**
     * Cases: loading shows the spinner. No entry after an error shows nothing. No entry otherwise
     * starts a load. A fresh entry is shown as it is. A stale entry is shown, and is reloaded
     * unless its last load failed.
     */
    private void attachWeather(LocationItem item) {
        String recentId = item.locationId;
        boolean isWeatherLoading = weatherCache.isLoading(recentId);
        boolean isWeatherError = weatherCache.hasError(recentId);
        WeatherEntry weatherEntry = weatherCache.get(recentId);
        AppLog.info("LocationSearchController", "recent: %s loading=%b, error=%b, hasWeather=%b, isUpdated=%b", recentId,
                isWeatherLoading, isWeatherError, weatherEntry != null, weatherEntry != null && weatherEntry.isUpToDate());
        // Cleared first, so each call sets the row's weather only from the cache's current state.
        item.weather = null;
        item.weatherLoading = false;
        if (isWeatherLoading) {
            item.weatherLoading = true;
            return;
        }
        if (weatherEntry == null) {
            if (isWeatherError) {
                return;
            }
            item.weatherLoading = true;
            weatherCache.load(recentId);
            return;
        }
        item.weather = weatherEntry;
        if (weatherEntry.isUpToDate()) {
            return;
        }
        if (isWeatherError) {
            return;
        }
        item.weatherLoading = true;
        weatherCache.invalidate(recentId);
        weatherCache.load(recentId);
    }

    /**
     * Returns the view to state 0, then retries whichever download, search or info, failed and
     * kept its event. With neither, nothing is retried.
     */
    private void retryLoad() {
        searchView.setState(0);
        if (suggestionsTask != null && pendingResult != null && lastError != null) {
            showProgress();
            pendingResult.getRetryHandle().retry(true, true);
        } else if (infoLoadTask != null && pendingResult != null && lastError != null) {
            showProgress();
            pendingResult.getRetryHandle().retry(true, true);
        }
    }

    /**
     * Throws when the panel is hidden. Only small screens react to an orientation change. Turning
     * to landscape widens the view to 420dp. Returning to portrait closes the panel at once and
     * reopens it on the next loop as a normal search.
     */
    public void onConfigurationChanged() {
        logDebug("onConfigurationChanged");

        if (!isShown()) {
            throw new IllegalStateException("Window NOT shown");
        }

        boolean largeScreen = fragment.getResources().getBoolean(R.bool.large_screen);
        int newOrientation = fragment.getResources().getConfiguration().orientation;

        if (!largeScreen && orientation != newOrientation) {
            if (newOrientation != Configuration.ORIENTATION_PORTRAIT) {
                ViewGroup.LayoutParams p = searchView.getLayoutParams();
                p.width = DisplayUtil.dpToPx(fragment.getContext(), 420);
                searchView.setLayoutParams(p);
            } else {
                close(true);
                logDebug("onConfigurationChanged: reopening search");
                handler.post(() -> open(false));
            }
        }

        orientation = newOrientation;
    }

    /**
     * Throws when the view is gone or the panel was not shown. A close already animating returns,
     * and a running show animation is stopped. State is reset before the view is hidden, so
     * handlers firing after this point find nothing to act on.
     */
    public void close(boolean skipAnimation) {
        LocationSearchView view = this.searchView;
        if (view == null) {
            throw new IllegalStateException("SearchView already removed");
        }
        // Saves whether the view is expanded, so the next open restores the same size.
        HudSettings.setSearchExpanded(animateShow = view.isExpanded());
        RsUtil.checkMainThread();
        logDebug("close: skipAnimation=%b, myIsAnimating=%b, myIsVisible=%b", skipAnimation, isAnimating(), shown);
        if (closeAnimation != null) {
            return;
        }
        if (openAnimation != null) {
            stopOpenAnimation();
        }
        if (!shown) {
            throw new IllegalStateException("Closed already");
        }
        shown = false;
        detachListeners();
        cancelInfoLoad();
        cancelSearch();
        cancelGeoRequest();
        expanded = false;
        homeSearchStarted = false;
        showCurrentLocationOption = false;
        selectedId = null;
        selectedIsHome = false;
        if (skipAnimation) {
            finishClose();
            return;
        }
        // hide the search view with an animation, the rest happens when it finishes
        SearchViewAnimator animation = new SearchViewAnimator(containerView);
        // The rest of the close runs in finishClose once the animation ends. Until then
        // closeAnimation blocks a new open.
        animation.onFinish.add(onCloseAnimationFinished);
        closeAnimation = animation;
        animation.hide();
    }

    /**
     * The host performs the request and hands the grant results to the callback.
     */
    private void requestLocationPermission(PermissionCallback callback) {
        String[] permissions = LocationPermissions.get();
        permissionRequests.dispatch(new PermissionRequestEvent(permissions, callback));
    }

    /**
     * Must be called before anything that starts an activity. It also listens for request code 20,
     * the app settings screen.
     */
    public void attachLauncher(ActivityRouter launcher) {
        this.activityLauncher = launcher;
        launcher.addResultListener(20, onActivityResult);
    }

    public void updateCurrentLocationFlagAndRecents() {
        RsUtil.checkMainThread();
        updateCurrentLocationFlag();
        showRecents();
    }

    /**
     * Unpins the home row when it is first in the list. When suggestions are showing, there is no
     * home row to unpin.
     */
    private void clearHomeLoading() {
        RsUtil.checkMainThread();
        List<OrganizerItem> items = searchView.getItems();
        // Home item must be always in first position
        LocationItem homeItem = items.isEmpty() || !items.get(0).isHome?null:(LocationItem) items.get(0);
        if (homeItem == null) {
            return;
        }
        homeItem.pinned = false;
        searchView.updateItem(0);
    }

    public void setHostCallback(LocationSelectListener callback) {
        hostCallback = callback;
    }

    /**
     * A repeated value is ignored. Otherwise showWeather is recomputed. Rows already shown keep
     * their content until the next rebuild.
     */
    public void setWeatherDisabled(boolean isDisabled) {
        if (weatherDisabled == isDisabled) {
            return;
        }
        weatherDisabled = isDisabled;
        updateShowWeather();
    }

    public void setPersonalizedAdsEnabled(boolean value) {
        this.personalizedAdsEnabled = value;
    }

    /**
     * settingText is raised only around setText, so a search triggered by this text runs without
     * the debounce.
     */
    public void setSearchText(String text) {
        RsUtil.assertNotNull(searchView, "Search view NULL");
        if (searchView == null) {
            AppLog.critical("Search view NULL");
            return;
        }

        settingText = true;
        searchView.setText(text);
        settingText = false;
    }

    /**
     * A home change sets the selection to home, recomputes the current location option and
     * rebuilds the list. A rename only swaps in the new rows and refreshes the renamed one. The
     * extra key "exta_location_changed" must match the one the properties screen writes.
     */
    public void onPropertiesResult(Intent data) {
        RsUtil.checkMainThread();
        String locationId = data.getStringExtra("extra_location_id");
        boolean homeChanged = data.getBooleanExtra("exta_location_changed", false);
        boolean renamed = data.getBooleanExtra("extra_location_renamed", false);
        logDebug("onPropertiesResult: location=%s, homeChanged=%b, renamed=%b", locationId, homeChanged, renamed);
        if (homeChanged) {
            selectedIsHome = true;
        }
        if (homeChanged) {
            updateCurrentLocationFlag();
        }
        if (homeChanged) {
            showRecents();
        } else if (renamed) {
            List<OrganizerItem> recents = getCollectedRecents();
            int currentPositionIndex = ListUtil.indexOf(recents, new ListUtil.ListCondition<OrganizerItem>() {
                @Override
                protected boolean condition() {
                    if (item instanceof LocationItem) {
                        LocationItem rr = (LocationItem) item;
                        return locationId.equals(rr.locationId);
                    }
                    return false;
                }
            });
            searchView.replaceItems(recents);
            searchView.updateItem(currentPositionIndex);
        }
    }

    /**
     * The fragment is dropped first. The listeners are detached only when the panel is shown, then
     * every task is cancelled, and the cache, ticker and permission listeners are released.
     */
    public void onDestroyView() {
        RsUtil.checkMainThread();
        fragment = null;
        if(shown) detachListeners();
        cancelInfoLoad();
        cancelGeoRequest();
        cancelSearch();
        if(searchView != null) searchView.dispose();
        permissionRequests.removeAll();
        if(loader != null) loader.fail();
        hostCallback = null;
        weatherCache.dispose();
        weatherCache.onLoaded.removeAll();
        if(clockTicker.isRunning()) clockTicker.stop();
    }

    /**
     * Reads the remote config flag on each call, so a new value applies at the next open.
     */
    public void updateShowWeather() {
        boolean enabled = App.getInstance().getRemoteConfig().getBoolean("show_weather_in_location_search");
        boolean value = enabled && !weatherDisabled;
        AppLog.info("LocationSearchController", "updateShowWeather: showWeather=%b", enabled);
        if(showWeather == value) return;
        showWeather = value;
    }

    public void saveState(Bundle bundle) {
        bundle.putBoolean("KEY_HOME_SEARCH_STARTED", homeSearchStarted);
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * The main screen's toolbar state (ToolbarController), given before open: an open toolbar
     * keeps the top of the screen, so the panel opens below it.
     */
    public void setToolbarState(int state) {
        // Read only by the first form of open, so it must be set before that call.
        toolbarState = state;
    }

    /**
     * The user touched or typed while the panel is shown: a pending server search waits until
     * they pause for searchDelayMs.
     */
    public void onUserInteraction() {
        SearchTask task = searchTask;
        // Only a task that is still pending is delayed again. For example, an edit at 0ms is
        // posted for 500ms, and an interaction at 300ms moves the search to 800ms.
        if (task != null && !task.cancelled && !task.ran) {
            handler.removeCallbacks(task);
            handler.postDelayed(task, searchDelayMs);
        }
    }

    /**
     * Inflates a new view into the activity's search container. It returns quietly while an
     * animation runs and throws when the panel is already shown or the container is not empty.
     */
    public void open(boolean isHomeSearch) {
        RsUtil.checkMainThread();
        logDebug("open: myIsAnimating=%b, myIsVisible=%b", isAnimating(), shown);
        if (closeAnimation != null) {
            logDebug("open: not fully closed yet");
            return;
        }
        if (openAnimation != null) {
            logDebug("open: opening ...");
            return;
        }
        homeSearch = isHomeSearch;
        // clear so we can detect change
        recentsChanged = false;
        ViewGroup searchViewStub = (ViewGroup) findActivityViewById(R.id.search_container);
        if (shown) throw new IllegalStateException("Already shown");
        if (searchView != null || searchViewStub.getChildCount() > 0) {
            logDebug("open: searchView=%s, containerChildCount=%d", searchView, searchViewStub.getChildCount());
            throw new IllegalStateException("SearchView already added");
        }
        LayoutInflater li = (LayoutInflater) searchViewStub.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchView = (LocationSearchView) li.inflate(R.layout.location_search_view, searchViewStub, false);
        boolean largeScreen = fragment.getResources().getBoolean(R.bool.large_screen);
        orientation = fragment.getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Large screens and landscape get a 420dp panel instead of the layout's width.
        if (largeScreen || landscape) {
            ViewGroup.LayoutParams p = searchView.getLayoutParams();
            p.width = DisplayUtil.dpToPx(fragment.getContext(), 420);
            searchView.setLayoutParams(p);
        }
        searchViewStub.addView(searchView);
        searchViewStub.setPadding(0, toolbarState == ToolbarController.STATE_OPEN ? DisplayUtil.dpToPx(fragment.getContext(), ToolbarController.HEIGHT_DP) : 0, 0, 0);

        updateShowWeather();
        updateCurrentLocationFlag();
        // Set before bindView and showRecents, because their handlers check isShown.
        shown = true;
        bindView(findActivityViewById(R.id.search_container));
        if (showWeather) {
            weatherCache.start();
            weatherCache.onLoaded.add(onWeatherLoaded);
        }
        showRecents();

        View suggestionsSection = searchView.findViewById(R.id.suggestions_section);
        SearchViewAnimator animation = new SearchViewAnimator(containerView);
        animation.onStart.add((EventListener<Event>) (Event e) -> containerView.setVisibility(View.VISIBLE));
        animation.onFinish.add((EventListener<Event>) (Event e) -> onShowAnimationFinished());
        openAnimation = animation;
        animation.show(suggestionsSection);

        animateShow = HudSettings.isSearchExpanded();
        searchView.activateSearch(true);
        if(animateShow) searchView.expand();
        // A first home selection with tracking off starts in state 5.
        if (isHomeSearch && !locationManager.isGeoLocationEnabled()) {
            searchView.setState(5);
        }
    }

    /**
     * Adopts a view and container supplied by the caller instead of inflating one, always as a
     * normal search, not a first home selection.
     */
    public void open(LocationSearchView searchView, ViewGroup container) {
        RsUtil.checkMainThread();
        logDebug("open: myIsAnimating=%b, myIsVisible=%b", isAnimating(), shown);
        if (closeAnimation != null) {
            logDebug("open: not fully closed yet");
            return;
        }
        if (openAnimation != null) {
            logDebug("open: opening ...");
            return;
        }
        homeSearch = false;
        // clear so we can detect change
        recentsChanged = false;
        this.searchView = searchView;
        RsUtil.assertTrue(!shown, "illegal state");
        updateCurrentLocationFlag();
        shown = true;
        bindView(container);
        if (showWeather) {
            weatherCache.start();
            weatherCache.onLoaded.add(onWeatherLoaded);
        }
        showRecents();
        View suggestionsSection = this.searchView.findViewById(R.id.suggestions_section);
        SearchViewAnimator animation = new SearchViewAnimator(containerView);
        animation.onStart.add((EventListener<Event>) (Event e) -> containerView.setVisibility(View.VISIBLE));
        animation.onFinish.add((EventListener<Event>) (Event e) -> onShowAnimationFinished());
        openAnimation = animation;
        animation.show(suggestionsSection);
        // The search is activated and the view expanded 200ms after the show animation starts, not
        // at once.
        containerView.postDelayed(() -> {
            animateShow = HudSettings.isSearchExpanded();
            this.searchView.activateSearch(true);
            if(animateShow) this.searchView.expand();
        }, 200);
    }


    /**
     * Posted to the handler for each long enough query. cancelled stops it before it runs, and ran
     * lets onUserInteraction skip tasks that already fired.
     */
    private class SearchTask implements Runnable {
        public boolean cancelled;
        public boolean ran;

        public void run() {
            ran = true;
            if(cancelled) return;
            searchAfterDelay(searchQuery);
        }

    }

    /**
     * A null locationId means the panel closed without a choice. recentsChanged tells the receiver
     * whether recents or home were edited during the session.
     */
    public static class SelectionResult extends Event {
        public final String locationId;
        public final boolean home;
        public final boolean recentsChanged;

        public SelectionResult(String locationId, boolean home, boolean recentsChanged) {
            super(Event.Companion.getDefaultType());
            this.home = home;
            this.locationId = locationId;
            this.recentsChanged = recentsChanged;
        }
    }

    /**
     * Text that CoordinateUtil reads as a coordinate needs only 1 character, and any other text
     * needs 3.
     */
    public static int minSearchLength(String query) {
        if(CoordinateUtil.instance.isCoordinate(query)) return 1;
        return 3;
    }
}
