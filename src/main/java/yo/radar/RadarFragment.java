/*
 * Shows a weather radar map with a timeline of radar frames. doCreateView reads the launch extras,
 * configures RadarConfig, builds the controls and legend, and asks for a map. onMapReady then
 * centres the camera, builds a TileOverlayController fed by a capabilities adapter, and wires its
 * events. When the controller reports its time frames, tileOverlayListener binds a location for
 * weather cells, fills the seek bar and slides the controls in. Seek bar moves, play and pause,
 * and controller index events keep the bar, the time badge and the shown frame in step.
 * onDestroyView disposes the controller, map and cells controller and sets isDestroyed so posted
 * callbacks stop.
 */
package yo.radar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.transitionseverywhere.Scene;

import app.core.ui.BaseFragment;
import app.common.io.StreamUtil;
import common.util.view.anim.AnimUtils;

import app.core.AppLog;
import rs.lib.mp.BuildFlags;
import rs.lib.mp.Threads;
import core.android.platform.display.DisplayUtil;
import app.core.list.ListUtil;
import core.radar.map.MapProjection;
import core.radar.map.RadarConfig;
import core.radar.map.RadarMap;
import core.radar.map.capabilities.CachingValidationCapabilitiesAdapter;
import core.radar.map.capabilities.CapabilitiesAdapter;
import core.radar.map.geo.LatLng;
import core.radar.map.geo.LatLngBounds;
import core.radar.map.geo.MapBounds;
import core.radar.map.geo.MarkerOptions;
import core.radar.map.geo.ScreenPoint;
import core.radar.map.log.RadarLog;
import core.radar.map.source.TileOverlaySource;
import core.radar.map.tiles.LocationCategories;
import core.radar.map.tiles.LocationCategory;
import core.radar.map.tiles.RadarType;
import core.radar.map.tiles.Tile;
import core.radar.map.tiles.TileOverlayController;
import core.radar.map.tiles.TimeFrame;
import core.radar.map.tiles.state.TileState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import rs.lib.mp.DebugConfig;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.util.TextUtil;
import rs.lib.util.Validate;
import rs.weather.radar.foreca.model.CapabilitiesData;

import yo.app.R;
import yo.host.App;
import yo.host.core.AdsPolicy;
import yo.host.store.StoreHelper;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.utils.GsonUtils;
import yo.lib.utils.IoUtils;
import yo.radar.cells.WeatherCellsController;
import yo.radar.style.TileStyleFactory;
import yo.radar.view.MapTouchInterceptView;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.TimeMark;
import yo.radar.view.WeatherCellsBar;

public class RadarFragment extends BaseFragment {
	
	/**
	 * Cleared in doCreateView and set in onDestroyView. setTimeProgress, onTimeChanged and both
	 * self-rescheduling stats callbacks check it, so nothing touches views after teardown.
	 */
	private boolean isDestroyed;
	/**
	 * Created only in onMapReady and nulled in onDestroyView, so code reached before the map is
	 * ready or after teardown may see null.
	 */
	private TileOverlayController tileOverlayController;
	private RadarMap mapView;
	/**
	 * Set at the end of onMapReady's camera setup and cleared in onDestroyView; onStart asks for
	 * an async map load only while this is false.
	 */
	private boolean isMapReady;
	private MapProjection mapProjection;
	private MapTouchInterceptView touchInterceptView;
	private View touchInterceptor;
	private RadarTimeControlBar timeControlBar;
	private TextView timeBadge;
	/**
	 * Receives the play/pause listeners in updateControls. It starts as topButton and switches to
	 * the control bar's button when playback is visible in landscape.
	 */
	private RadarPlayButton playButton;
	private RadarPlayButton topButton;
	/**
	 * Read once from the configuration in doCreateView. It selects the landscape legend and time
	 * badge, hides topButton and limits the bar's play button to landscape.
	 */
	private boolean isLandscape;
	private View bottomSection;
	private View legendView;
	private ViewGroup contentView;

	private static final String TAG = "RadarFragment";
	private static final String LOG_TAG = "YoRadar::RadarFragment";

	/**
	 * Scene ids for transitionToState, mapped to layouts by getLayoutForState; any other id maps
	 * to layout 0.
	 */
	private static final int SCENE_MAIN = 1;
	private static final int SCENE_LOADING = 3;
	private static final int SCENE_DEMO = 4;
	
	/**
	 * Fires when the controller has its time frames. A new Location, selected by
	 * resolvedLocationId, replaces the cells controller's old one, which is disposed first. This
	 * must happen before updateControls, because the timeline formats labels in that location's
	 * time zone.
	 */
	private EventListener tileOverlayListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			// The assertion is followed by a real null check, so a late event after teardown is
			// logged with the current thread and then ignored.
			Validate.assertNotNull(tileOverlayController, "myTileOverlayController is null already") ;
			if (tileOverlayController == null) {
				AppLog.error(new IllegalStateException(String.format("%s, isMain=%b", "myTileOverlayController is null already", Threads.get().isMainThread())));
				return;
			}
			// Zero or one frame leaves nothing to scrub, so the controls stay hidden. This also
			// keeps setupTimeLine from dividing by times.size() - 1 = 0.
			if (tileOverlayController.getTimes().size() <= 1) {
				return;
			}
			LocationManager screenLocationManager = App.getInstance().getModel().getLocationManager();
			if (weatherCellsController.location != null) weatherCellsController.location.dispose();
			Location location = new Location(screenLocationManager, "radar");
			location.select(resolvedLocationId);

			weatherCellsController.location = location;
			updateControls();

			animateControlsIn();
			// The main scene waits for weather cell data. Otherwise a one-shot listener clears
			// every listener on dataReady and then transitions.
			if (!weatherCellsController.getDataReady().getValue()) {
				weatherCellsController.getDataReady().add(e -> {
					weatherCellsController.getDataReady().removeAll();
					transitionToState(SCENE_MAIN);
				});
				return;
			}
			transitionToState(SCENE_MAIN);
		}
	};

	private Button retryButton;
	/**
	 * -1 matches no scene id, so the first transitionToState call always enters its scene.
	 */
	private int currentSceneId = -1;
	private Button buyButton;
	private String baseUrl = null;
	private String networkId = null;
	private String contentProviderId = null;
	/**
	 * Overwritten from the "extra_api" extra in doCreateView, where 1 is also the default.
	 */
	private int apiVersion = 1;
	private String resolvedLocationId;
	private TextView memInfoView;
	private Handler handler = new Handler();
	private TextView tileInfoView;
	private WeatherCellsController weatherCellsController;
	private int pendingCount = 0;
	/**
	 * Replaced in doCreateView by the category parsed from "extra_loc_cat", or UNITED_STATES's
	 * value when the extra is absent.
	 */
	private LocationCategory locationCategory = LocationCategory.UNITED_STATES;
	/**
	 * When true, onMapReady gives the capabilities adapter a fallback that parses the bundled
	 * asset through loadCapabilities.
	 */
	private boolean useCapabilitiesFallback = false;
	/**
	 * Set by the intercept filter when a touch lands on a tile in error state. The
	 * onInterceptedTouch handler uses it to retry the tile and then clears it.
	 */
	private Tile interceptingTile;
	
	public RadarFragment() {
		// Not retained, so a rotation creates a new instance, and doCreateView re-reads
		// isLandscape and the extras.
		setRetainInstance(false);
		setLogTag(TAG);
	}
	
	/**
	 * Change time overlay's displayed time <br>
	 * Do not update time overlay itself
	 * @param position index of time position in the list of times
	 */
	private void updateTimeLabel(int position) {
		CharSequence badgeText = null;
		TimeFrame frame = tileOverlayController.getTimes().get(position);
		// Frame times are GMT and are shifted into the bound location's time zone, so
		// weatherCellsController.location must already be set.
		String label = TimeLineSeekBar.formatTime(TimeUtils.gmtToLocal(frame.getTime(), weatherCellsController.location.getInfo().getTimeZone()));
		// The live frame shows the localised "LIVE" text, except for NWS_RADAR, where it shows its
		// clock time like every other frame.
		badgeText = (tileOverlayController.getRadarType() != RadarType.NWS_RADAR && frame.isLive) ? RsLocale.get("LIVE") : label;
		timeBadge.setText(badgeText);
		timeBadge.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Turns the controller's frames into TimeMarks on the seek bar, starts at the live frame, and
	 * routes seek bar callbacks into onSeekStart, onSeekStop and onTimeChanged.
	 */
	private void setupTimeLine() {
		TimeLineSeekBar seekBar = timeControlBar.getTimeLineSeekBar();
		List <TimeFrame> times = tileOverlayController.getTimes();
		if (times.isEmpty()) return;
		
		String liveLabel =  RsLocale.get("LIVE");
		int liveIndex = ListUtil.indexOf(times, new ListUtil.ListCondition<TimeFrame>() {

			@Override
			protected boolean condition() {
				return getItem().isLive;
			}
		});
		
		// Max is the last index, so each progress step is one frame; five frames give progress 0
		// to 4.
		seekBar.setMax(times.size() - 1);
		final ArrayList values = new ArrayList();
		
		ListUtil.forEach(times, new ListUtil.ListAction<TimeFrame>() {

			@Override
			public void run() {
				// The live frame is labelled "LIVE"; every other frame shows its local clock time.
				String label = item.isLive ? liveLabel : TimeLineSeekBar.formatTime(TimeUtils.gmtToLocal(item.getTime(), weatherCellsController.location.getInfo().getTimeZone()));
				// Fractional position along the bar; 1f forces float division, so with five frames
				// index 2 gives 2 / 4 = 0.5.
				float position = (1f * index) / (times.size() - 1);
				values.add(new TimeMark(label, item.isLive, item.getTime(), position));
			}
		});
		
		seekBar.setValues(values);
		
		// The initial position is the live frame; this is a programmatic change, so onTimeChanged
		// only updates the badge if playing.
		seekBar.setProgress(liveIndex);

		seekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
			private int lastProgress;

			@Override
			public void onStartTracking(SeekBar seekBar) {
				RadarFragment.this.onSeekStart(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				RadarFragment.this.onSeekStop(seekBar);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
				// Repeated progress values are dropped so onTimeChanged runs once per frame
				// change. lastProgress starts at 0, so a first report of 0 is also dropped.
				if (this.lastProgress == progress) return;
				this.lastProgress = progress;
				RadarFragment.this.onTimeChanged(seekBar, progress, isUser);
			}
		});
	}
	private static void tintBackground(View v, Drawable drawable, int color) {
		// newDrawable().mutate() gives a copy with its own state, so setColor does not recolour
		// other users of the same resource. Drawables that are not GradientDrawable leave the
		// view's background unchanged.
		Drawable out = drawable.getConstantState().newDrawable().mutate();
		if (out instanceof GradientDrawable) {
			GradientDrawable gd = (GradientDrawable) out;
			gd.setColor(color);
			v.setBackground(gd);
		}
	}
	private int getLayoutForState(int state) {
		switch (state) {
			case SCENE_MAIN: return R.layout.scene_map_main;
			case SCENE_DEMO: return R.layout.scene_demo;
			case SCENE_LOADING: return R.layout.scene_map_loading;
		}
		return 0;
	}
	/**
	 * Requests for the current scene are ignored. Otherwise the layout is turned into a Scene
	 * inside contentView, and its enter action runs onSceneEnter.
	 */
	private void transitionToState(int sceneId) {
		if (sceneId == currentSceneId) return;
		currentSceneId = sceneId;
		int layout = getLayoutForState(sceneId);
		Scene scene = Scene.getSceneForLayout(contentView, layout, getActivity());
		enterScene(sceneId, scene);
	}
	private void onSceneExit(int sceneId) {
	}
	private void onSceneEnter(int sceneId) {
		// The loading scene hides the retry button and tints its progress bar; entering SCENE_DEMO
		// throws through notImplemented.
		switch (sceneId) {
			case SCENE_MAIN:
				showMainState();
				break;
			case SCENE_LOADING:
				retryButton.setVisibility(View.GONE);
				tintProgressBar();
				break;
			case SCENE_DEMO:
				notImplemented();
				break;
		}
	}
	private void enterScene(final int sceneId, Scene scene) {
		// Both actions are attached before enter(), so the enter action runs for this scene.
		scene.setExitAction(() -> onSceneExit(sceneId));
		scene.setEnterAction(() -> onSceneEnter(sceneId));
		scene.enter();
	}
	private void showMainState() {

	}
	private void tintProgressBar() {
		// SRC_IN keeps each drawable's alpha shape and replaces its colour, for both the
		// indeterminate and determinate drawables.
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		int color = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
		progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	private boolean ensureMapService() {
		// When the service is unavailable, the map's error dialog is shown; both branches return
		// true.
		if (mapView.isMapServiceAvailable()) return true;
		mapView.showErrorDialog();
		return true;
	}
	/**
	 * Reads the bundled "radar/capabilities_response.json" asset and parses it with Gson into
	 * CapabilitiesData. On IOException it prints the trace, closes the stream and returns null.
	 */
	private CapabilitiesData loadCapabilities() {
		InputStream stream = null;
		try {
			stream = getActivity().getAssets().open("radar/capabilities_response.json");
			byte[] bytes = StreamUtil.readBytes(stream);
			return GsonUtils.fromJson(new String(bytes), CapabilitiesData.class);
		} catch (IOException e) {
			e.printStackTrace();
			IoUtils.closeSilently(stream);
			return null;
		}
	}
	private void updateControls() {
		AdsPolicy adsPolicy = App.getInstance().getModel().getAdsPolicy();
		// Playback is allowed in debug builds or in the full version.
		boolean playAllowed = DebugConfig.isDebug || adsPolicy.isFullVersion();
		// The bar's play button is shown only in landscape, and then becomes playButton; in
		// portrait, topButton is visible when play is allowed.
		boolean playVisible = playAllowed && isLandscape;
		timeControlBar.setPlayVisible(playVisible);
		if (playVisible) {
			playButton = timeControlBar.getPlayButton();
		}
		topButton.setVisibility(isLandscape || !playAllowed ? View.GONE : View.VISIBLE);
		TimeLineSeekBar seekBar = timeControlBar.getTimeLineSeekBar();
		// The seek bar gets the location's time zone before setupTimeLine builds labels in it.
		seekBar.setTimeZone(weatherCellsController.location.getInfo().getTimeZone());
		setupTimeLine();
		// The play and pause listeners replace those of an earlier call.
		playButton.onPlay.removeAll();
		playButton.onPause.removeAll();
		playButton.onPlay.add((EventListener<Event>) e -> tileOverlayController.play());
		playButton.onPause.add((EventListener<Event>) e -> tileOverlayController.pause());
		
		WeatherCellsBar weatherCellsBar = seekBar.getWeatheCellsBar();
		// Lays the weather cells out on the seek bar's cells bar after the timeline is set up.
		weatherCellsController.applyLayout(weatherCellsBar);
		
		// Asks the control wrapper to re-measure after the visibility and content changes above.
		findViewById(R.id.control_wrapper).requestLayout();
	}
	private void hideTimeBadge() {
		// Hides only a visible badge, so repeated stop or seek events do not replay the hide
		// animation.
		if (timeBadge.getVisibility() == View.VISIBLE) {
			AnimUtils.hideFast(timeBadge);
		}
	}
	private boolean isTouchOutsidePlayButton(MotionEvent event) {
		// Compares the event's raw coordinates with the play button's global visible rectangle;
		// touches inside it count as on the button.
		Rect hitZone = new Rect();
		playButton.getGlobalVisibleRect(hitZone);
		return !hitZone.contains((int)event.getRawX(), (int) event.getRawY());
	}

	private void notImplemented() {
		throw new Error("NOT implemented");
	}
	
	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isDestroyed = false;
		Intent intent = getIntent();
		apiVersion = intent.getIntExtra("extra_api", 1);
		resolvedLocationId = intent.getStringExtra("extra_resolved_location_id");

		baseUrl = intent.getStringExtra("extra_base_url");
		networkId = getIntent().getStringExtra("extra_network_id");
		contentProviderId = intent.getStringExtra("extra_content_provider_id");

		// RadarConfig is set from the extras before the map is created; onMapReady also passes
		// baseUrl to the capabilities adapter.
		RadarConfig.Companion.setup(baseUrl, networkId, contentProviderId);

		isLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		weatherCellsController = new WeatherCellsController();
		// The cells bar gets an action button only in landscape.
		weatherCellsController.setHasActionButton(isLandscape);

		String locationCategoryName = null;
		if (intent.hasExtra("extra_loc_cat")) {
			locationCategoryName = getIntent().getStringExtra("extra_loc_cat");
		} else {
			locationCategoryName = LocationCategory.UNITED_STATES.getValue();
		}
		locationCategory = LocationCategories.fromValue(locationCategoryName);

		AppLog.log(TextUtil.concat(
				"radarApi=", Integer.toString(apiVersion),
				"locationCat=", locationCategoryName,
				"locationId=", resolvedLocationId));
		
		retryButton = (Button)findViewById(R.id.retry_button);
		retryButton.setText(RsLocale.get("Retry"));
		// Retry reloads through the overlay controller, which fires onLoadStart and moves to the
		// loading scene.
		retryButton.setOnClickListener((view)-> {
			RadarLog.debug(LOG_TAG, "onRetry");
			tileOverlayController.load();
		});
		buyButton = (Button) findViewById(R.id.buy_button);
		// The purchase button is shown and wired only when the full version is not owned.
		if (!App.getInstance().getModel().getAdsPolicy().isFullVersion()) {
			buyButton.setText(RsLocale.get("Get Full Version"));
			buyButton.setVisibility(View.VISIBLE);
			buyButton.setOnClickListener((view) -> {
				StoreHelper.openPurchase(getActivity(), 3);
			});
		}
		mapView = App.getInstance().mapProvider.createMap(getActivity());
		mapView.createMapFragment(R.id.map);
		// onMapReady runs when the map signals ready; it may also be reached after onStart's
		// loadMapAsync.
		mapView.getOnMapReady().connect(e -> onMapReady(mapView));
		
		contentView = (ViewGroup) findViewById(R.id.content);

		touchInterceptView = (MapTouchInterceptView) findViewById(R.id.map_toch_intercept_view);

		// Radar logging is always on here; its debug level follows DebugConfig.isDebug.
		RadarLog.isEnabled = true;
		RadarLog.isDebug = DebugConfig.isDebug;

		RadarLog.debug(LOG_TAG, "onCreate: api url: %s", baseUrl);

		// Debug builds show a panel whose memory and tile stats refresh themselves every 1000 ms.
		if (DebugConfig.isDebug) {
			findViewById(R.id.debug_info).setVisibility(View.VISIBLE);
			memInfoView = (TextView) findViewById(R.id.tv_meminfo);
			updateMemoryStats();
			tileInfoView = (TextView)findViewById(R.id.tv_tile_info);
			updateTileStats();
		}
		
		// Starts in the main scene, moving currentSceneId from -1 to SCENE_MAIN.
		transitionToState(SCENE_MAIN);
		// Both names point at the same view until updateControls may repoint playButton to the
		// bar's button.
		playButton = topButton = (RadarPlayButton) findViewById(R.id.top_button);

		// control bar at the bottom
		legendView = findViewById(R.id.control_bar_legend);
		// Landscape uses its own bottom legend and hides the top button.
		if (isLandscape) {
			legendView = findViewById(R.id.landscape_mode_bottom_legend);
			topButton.setVisibility(View.GONE);
		}
		legendView.setVisibility(View.VISIBLE);
		setupLegend(legendView);
		timeControlBar = (RadarTimeControlBar) findViewById(R.id.control_bar);
		bottomSection = findViewById(R.id.bottom_section);
		
		timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getSeekBar();
		
		timeBadge = (TextView)findViewById(R.id.portrait_time_badge);
		if (isLandscape) {
			timeBadge = (TextView)findViewById(R.id.landscape_time_badge);
		}
		
		// The cells controller draws into the cells bar inside the timeline seek bar.
		weatherCellsController.weatherCellsBar = timeControlBar.getTimeLineSeekBar().getWeatheCellsBar();
		
		// The badge background is a tinted copy of the rounded rectangle, so the shared drawable
		// keeps its colour.
		tintBackground(timeBadge, ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect), ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));
		
		final TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
		
		// Handle touch events over disabled play button
		View touchInterceptor = findViewById(R.id.touch_interceptor);
		// Forwards gestures that start outside the play button to the timeline seek bar, so the
		// strip over the controls still scrubs.
		touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
			private boolean touching;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only gestures that begin with ACTION_DOWN are taken up; the touching flag keeps
				// routing that gesture's MOVE and UP events.
				if (event.getAction() == MotionEvent.ACTION_DOWN || touching) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A down inside the play button returns false, leaving the gesture to the
						// button.
						if (!isTouchOutsidePlayButton(event)) {
							return false;
						}
						touching = true;
						timeLineSeekBar.startTouch();
						timeLineSeekBar.handleTouch(event);
						break;
					case MotionEvent.ACTION_MOVE:
						timeLineSeekBar.handleTouch(event);
						break;
					case MotionEvent.ACTION_UP:
						touching = false;
						timeLineSeekBar.endTouch();
						break;
					}
					// Returning true consumes every event of an accepted gesture, including
					// actions other than DOWN, MOVE and UP.
					return true;
				}
				return false;
			}
		});
		// Kept so animateControlsIn can size it to the control wrapper's height.
		this.touchInterceptor = touchInterceptor;
		return null;
	}
	
	/**
	 * Configures the map and creates the overlay controller, wires every controller event to the
	 * UI, then starts loading.
	 */
	public void onMapReady(RadarMap map) {
		
		mapView = map;
		map.getUISettings().setZoomControlsEnabled(false);
		
		mapProjection = mapView.getMapProjection();
		
		// Night mode loads the night map style before tiles are added.
		if (this.getResources().getBoolean(R.bool.isNightMode)) {
			mapView.loadStyle(R.raw.mapstyle_night);
		}

		// Without an intent, setup stops here: isMapReady stays false and no overlay controller is
		// created.
		if (this.getIntent() == null) {
			return;
		}

		// The centre comes from "extra_lat" and "extra_long", with fixed defaults, and the camera
		// opens at zoom level 6.
		LatLng mapCenter = new LatLng(this.getIntent().getDoubleExtra("extra_lat", 40.705311), this.getIntent().getDoubleExtra("extra_long", -74.2581954));
		mapView.moveCamera(mapCenter, 6);

		RadarLog.debug(LOG_TAG, "onMapReady: locationCat=%s", locationCategory);
		isMapReady = true;

		LatLng mapCenterCopy = new LatLng(mapCenter.getLatitude(), mapCenter.getLongitude());
		MarkerOptions markerOptions = new MarkerOptions(R.drawable.ic_map_marker_blue, mapCenterCopy, 0.9f);
		mapView.addMarkerFromResource(markerOptions);

		// The base adapter for baseUrl, with an optional asset fallback, is wrapped by
		// CachingValidationCapabilitiesAdapter and fed into the tile source.
		CapabilitiesAdapter capabilitiesAdapter = new CapabilitiesAdapter(baseUrl);
		if (useCapabilitiesFallback) {
			capabilitiesAdapter.setFallback(() -> loadCapabilities());
		}
		CachingValidationCapabilitiesAdapter decoratedCapabilitiesAdapter = new CachingValidationCapabilitiesAdapter(capabilitiesAdapter);

		TileOverlaySource source = new TileOverlaySource(decoratedCapabilitiesAdapter, mapView.getApplyTransparencyToTiles());

		tileOverlayController = new TileOverlayController(mapView, locationCategory, apiVersion, source);
		
		// The main and alternate tile styles differ only in the boolean passed to the factory.
		tileOverlayController.setTileStyle(TileStyleFactory.create(getActivity(), false));
		tileOverlayController.setAltTileStyle(TileStyleFactory.create(getActivity(), true));

		// Controller index changes move the seek bar, which reaches onTimeChanged with fromUser
		// false.
		tileOverlayController.onTimeIndexChange.add(index -> setTimeProgress(index));

		// When animation stops, the badge hides and the play button returns to action state 0.
		tileOverlayController.onAnimationStop.add(e -> {
			hideTimeBadge();
			if (timeControlBar != null) {
				playButton.setActionState(0);
			}
		});

		tileOverlayController.onFrameChange.add(e -> {
			// Each frame change relabels the badge from the seek bar's current progress.
			int index = timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress();
			updateTimeLabel(index);
		});

		tileOverlayController.setOnZoomChanged((scale)-> {
			if (DebugConfig.isVerbose) {
				Toast.makeText(getActivity(), "Zoom changed to " + scale.toString(), Toast.LENGTH_SHORT).show();
			}
			// The callback's result is not used here, so null is returned.
			return null;
		});
		
		// Intercepts a map touch only when the tile under it is in error state and the raw touch
		// point falls inside that tile's screen rectangle. The tile is then remembered in
		// interceptingTile.
		touchInterceptView.interceptFilter = new Function1<MotionEvent, Boolean>() {
			private Point point = new Point();
			@Override
			public Boolean invoke(MotionEvent event) {
				// The same Point is reused for every event instead of allocating one per touch.
				point.set(Math.round(event.getX()), Math.round(event.getY()));
				LatLng latLng = mapProjection.fromScreenLocation(new ScreenPoint(point.x, point.y));
				LatLngBounds region = mapView.getVisibleRegion().getLatLngBounds();
				Tile tile = tileOverlayController.findTile(latLng, region);
				if (tile != null && tile.getState() == TileState.STATE_ERROR) {
					RadarLog.info(LOG_TAG, "hasInterceptingTile: tile=${params}");

					if (MapBounds.Companion.toScreenRect(mapProjection, tile.getBounds()).contains(event.getRawX(), event.getRawY())) {
						interceptingTile = tile;
						RadarLog.info(LOG_TAG, "intercepting tile touch");
						return true;
					}
					return false;
				}
				return false;
			}
		};
		// The tile is retried only if the touch is still inside its screen rectangle;
		// interceptingTile is cleared either way.
		touchInterceptView.onInterceptedTouch.add(e -> {

			// handle error tile
			if (MapBounds.Companion.toScreenRect(mapProjection, interceptingTile.getBounds()).contains(e.getRawX(), e.getRawY())) {
				tileOverlayController.retryTile(interceptingTile);
			}
			interceptingTile = null;
		});
		
		// Ignored once the fragment is detached. Otherwise it shows the main scene with the retry
		// button and posts the toast, so retryButton has laid-out coordinates.
		tileOverlayController.onLoadError.add((e) -> {
			Activity activity = getActivity();
			if (activity == null) return;
			transitionToState(SCENE_MAIN);
			retryButton.setVisibility(View.VISIBLE);
			retryButton.post(() -> {
				Toast toast = Toast.makeText(getActivity(), RsLocale.get("Network error"), Toast.LENGTH_SHORT);
				// The toast sits two button heights above the button's top; top 900 and height 48
				// give y = 900 - 96 = 804.
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, retryButton.getTop() - retryButton.getHeight() * 2);
				toast.show();
			});
		});
		
		tileOverlayController.onLoadStart.add((e) -> {
			RadarLog.debug(LOG_TAG, "onLoadingStarted");
			transitionToState(SCENE_LOADING);
		});
		
		tileOverlayController.onLoadFinish.add((e) -> {
			RadarLog.debug(LOG_TAG, "onLoadingFinished");
			transitionToState(SCENE_MAIN);
		});
		
		// The listener is connected before load(), so the first times event is not missed.
		tileOverlayController.onTimesReady.connect(tileOverlayListener);
		tileOverlayController.load();

		weatherCellsController.overlayController = tileOverlayController;

		// debug buttons
		findViewById(R.id.reset_tiles).setOnClickListener((view)-> tileOverlayController.resetTiles());
		findViewById(R.id.show_debug_tiles).setOnClickListener((view) -> tileOverlayController.toggleDebugTiles());
		findViewById(R.id.zoom_in).setOnClickListener((view) -> tileOverlayController.zoomIn());
		findViewById(R.id.zoom_out).setOnClickListener((view) -> tileOverlayController.zoomOut());
		findViewById(R.id.test1).setOnClickListener((view) -> {
			// Turns off the controller's debug options.
			tileOverlayController.debugOptions.enabled = false;
		});

	}

	@Override
	public void onDestroyView() {
		RadarLog.debug(LOG_TAG, "onDestroyView");
		// Set first, so callbacks already posted to the handler stop on their next run.
		isDestroyed = true;
		ErrorReporter.setBoolean("myIsDestroyed", true);
		if (tileOverlayController != null) {
			// The listener is removed before dispose, so a late times event cannot reach the
			// fragment.
			tileOverlayController.onTimesReady.remove(tileOverlayListener);
			tileOverlayController.dispose();
			tileOverlayController = null;
		}
		// The intercept handlers reference the tile controller and projection, so both are
		// cleared.
		touchInterceptView.onInterceptedTouch.removeAll();
		touchInterceptView.interceptFilter = null;
		if (mapView != null) {
			mapView.dispose();
		}
		mapView = null;
		isMapReady = false;
		if (weatherCellsController != null) {
			weatherCellsController.dispose();
			weatherCellsController = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests an async map load only while the map is not ready; the map's own onStart is
		// forwarded every time.
		boolean available = ensureMapService();
		if (!isMapReady && available) {
			mapView.loadMapAsync();
		}
		mapView.onStart();
	}
	
	@Override
	public void onStop() {
		// Stops the controller and resets the play button to state 0 before forwarding onStop to
		// the map.
		if (tileOverlayController != null) {
			tileOverlayController.stop();
		}
		if (timeControlBar != null) {
			playButton.setActionState(0);
		}
		mapView.onStop();
		super.onStop();
	}

	public void setTimeProgress(int value) {
		// Ignored after teardown or before the control bar exists.
		if (isDestroyed) return;
		if (timeControlBar != null) {
			timeControlBar.getTimeLineSeekBar().setProgress(value);
		}
	}
	
	public void onTimeChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (isDestroyed) return;
		if (tileOverlayController == null) return;
		// User seeks select the frame right away and stop playback.
		if (fromUser) {
			TimeFrame time = tileOverlayController.getTimes().get(progress);
			tileOverlayController.selectTime(time);
			//stop doing animation
			playButton.setActionState(0);
		}
		// Non-user changes come from controller index events or setup. The badge updates for them
		// only while playing, so setupTimeLine's setProgress(liveIndex) shows no badge.
		if (!tileOverlayController.isPlaying() && !fromUser) {
			return;
		}
		updateTimeLabel(progress);
	}
	
	/**
	 * Marks the controller as seeking while the user drags the seek bar.
	 */
	public void onSeekStart(SeekBar seekBar) {
		RadarLog.debug(LOG_TAG, "onStartTackingTouch");
		tileOverlayController.startSeeking();
	}
	
	public void onSeekStop(SeekBar seekBar) {
		RadarLog.debug(LOG_TAG, "onStopTrackingTouch");
		// Hides the badge and ends seeking when the drag is released.
		hideTimeBadge();
		tileOverlayController.stopSeeking();
	}
	
	private void setupLegend(View frame) {
		// Three legend sections, titled Rain, Sleet and Snow, each with its own gradient.
		int[] legensId = new int[]{R.id.section_1, R.id.section_2, R.id.section_3};
		int[][] gradientColors = new int[][] {
				{-16719486, -16725931, -16734911, -16742601, -16749006, -16752856, -5376, -695296, -1376116, -8650628},
				{-14114, -7599511},
				{-12783366, -16449451},
		};
		String[] titles = new String[] {"Rain", "Sleet", "Snow"};
		for (int i = 0; i < 3; i++) {
			View section = frame.findViewById(legensId[i]);
			View image = section.findViewById(R.id.image);
			int[] colors = gradientColors[i];
			// Reverses the colours in place in RTL layouts; the arrays are created fresh on each
			// call, so nothing carries over between calls.
			reverseIfRtl(colors);
			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));
			image.setBackground(drawable);
			TextView title = (TextView) section.findViewById(R.id.title);
			String titleString = RsLocale.get(titles[i]);
			title.setText(titleString);
			// With adjustLegend, the sleet image is as wide as its title minus both margins, with
			// a 60dp floor. A 200px title with a 16px margin gives 168px, unless 60dp is larger.
			if (i == 1 && BuildFlags.adjustLegend) {
				// measure(0, 0) uses UNSPECIFIED specs, so the title reports its natural text
				// width.
				title.measure(0, 0);
				int width = title.getMeasuredWidth();
				ViewGroup.LayoutParams params = image.getLayoutParams();
				int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
				params.width = Math.max(DisplayUtil.dpToPx(getActivity(), 60), width - 2 * margin);
				image.setLayoutParams(params);
			}
		}
	}
	private void reverseIfRtl(int[] array) {
		if (!getResources().getBoolean(R.bool.is_rtl))return;
		// Swaps element i with length - 1 - i across the first half; 10 colours make 5 swaps, and
		// an odd middle element stays.
		for (int i = 0; i < array.length / 2; i++) {
			int value = array[array.length - 1 - i];
			array[array.length - 1 - i] = array[i];
			array[i] = value;
		}
	}
	/**
	 * Shows the bottom section and plays the slide-up animation. When it starts, the touch
	 * interceptor takes the control wrapper's height and weather loading begins; the landscape
	 * legend is shown when it ends.
	 */
	private void animateControlsIn() {
		bottomSection.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (isLandscape) {
					legendView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				View controlWrapper = findViewById(R.id.control_wrapper);
				ViewGroup.LayoutParams params = touchInterceptor.getLayoutParams();
				params.height = controlWrapper.getHeight();
				touchInterceptor.setLayoutParams(params);
				weatherCellsController.loadWeather();
			}
		});
		bottomSection.startAnimation(animation);
	}

	private void updateMemoryStats() {
		// Integer division by 1024 * 1024 gives whole megabytes; for example, 268435456 bytes
		// reads as 256MB.
		String memText = "Memmory stats.\nTotal: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB\nConsumed: " + (Runtime.getRuntime().totalMemory() / (1024 * 1024)) + "MB\nYoWindow support team.";
		memInfoView.setText(memText);
		// Reschedules itself every 1000 ms until isDestroyed is set.
		handler.postDelayed(() -> {
			if (isDestroyed) return;
			updateMemoryStats();
		}, 1000);
	}
	private void updateTileStats() {
		// Counts read as 0 while no overlay controller exists, before the map is ready or after
		// teardown.
		int totalCount = tileOverlayController == null ? 0 : tileOverlayController.getTileCount();
		int requestCount = tileOverlayController == null ? 0 :  tileOverlayController.getRequestCount();
		String memText = "Tiles stats.\ntotal count: " + totalCount +"\nrequest count: " + requestCount;
		tileInfoView.setText(memText);

		// Reschedules itself every 1000 ms until isDestroyed is set.
		handler.postDelayed(() -> {
			if (isDestroyed) return;
			updateTileStats();
		}, 1000);
	}

}
