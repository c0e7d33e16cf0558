/*
 * Shows a list of weather providers for one location and, next to each row, the current
 * temperature and icon that provider reports. init builds the ids (the empty id first, standing
 * for the default) and their choices, binds them to the ListView and starts loadCurrentProviders.
 * That method queues one parallel current-weather load per id, showing a valid cached record at
 * once. Each finished task passes its record to updateProviderIcon, which writes a state into
 * iconStates, the map the adapter reads, and refreshes the list. Clicks and adapter selection
 * changes both go through onProviderClicked, which records the id and dispatches selectionSignal.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppLog;
import rs.lib.mp.event.Signal;
import common.core.view.widget.ListViews;

import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherFormatKt;
import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import app.weather.cache2.MomentWeather;
import app.weather.cache2.WeatherCache;
import app.weather.cache2.WeatherRecord;

import rs.lib.mp.BuildFlags;
import rs.lib.mp.astro.SunPositionCalc;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskQueue;
import rs.lib.mp.time.TimeUtils;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.ui.weather.model.ProviderChoice;
import yo.host.App;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.widget.IconStyler;

/**
 * Provider list that also loads current weather from each provider in parallel and shows its
 * temperature and icon per row. Set defaultProviderId, locationInfo and the selected id before init().
 */
public class ProviderListController {
	private final Activity activity;
	private ListView listView;
	private List<String> providerIds;
	private String defaultProviderId;
	private LocationInfo locationInfo;
	private boolean providerChosen;
	private List<ProviderChoice> providers;
	private WeatherItemData adapter;
	public Signal selectionSignal = new Signal();
	private String selectedProviderId;
	private WeatherIconPicker iconPicker = new WeatherIconPicker();
	/**
	 * Shared with the adapter, which receives this same map in init; keyed by provider id, with
	 * the empty id holding the default row's state.
	 */
	private Map<String, WeatherItemData.ItemValue> iconStates;
	/**
	 * Computed once in init from the location's sun position and used for every row, so icons do
	 * not switch between day and night while the screen is open.
	 */
	private boolean isNight;
	/**
	 * Non-null only while the parallel loads are running; allLoadedListener clears it when the
	 * queue finishes.
	 */
	private TaskQueue loadGroup;
	/**
	 * Runs once when the whole queue finishes; it detaches itself and drops the queue reference.
	 */
	private EventListener<Event> allLoadedListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			AppLog.logf("ProviderListController", "onEvent: %s", e);
			if (allLoadedListener != null && loadGroup != null) {
				loadGroup.onFinishSignal.remove(allLoadedListener);
				loadGroup = null;
			}

		}
	};
	/**
	 * Runs once per finished load task and removes itself from that task.
	 */
	private EventListener<Event> providerLoadedListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			AppLog.logf("ProviderListController", "onEvent: %s", e);
			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent) e).getTask();
			task.onFinishSignal.remove(this);
			WeatherRequest request = task.getRequest();
			WeatherCache cache = WeatherManager.getInstance().getCache();
			// A failed task leaves record null, so updateProviderIcon draws the placeholder icon
			// with no temperature for that row.
			WeatherRecord record = null;
			if (task.isSuccess()) {
				record = cache.getRecord(request, false);
			}

			// The selected provider id is null for the default row, which updateProviderIcon maps
			// back to index 0.
			updateProviderIcon(request.getSelectedProviderId(), record);
		}
	};

	public ProviderListController(Activity activity) {
		this.activity = activity;
	}

	private void loadCurrentProviders() {
		LocationManager locationManager = App.getInstance().getModel().getLocationManager();
		this.loadGroup = new TaskQueue();

		for (String providerId : this.providerIds) {
			// The city id depends only on locationInfo, so it has the same value on every pass.
			String cityId = locationManager.resolveId(this.locationInfo.getId());
			String selectedProviderId;
			// The empty id is the default row. The request uses the provider the location manager
			// resolves for this city, while a null selected id marks the result as belonging to
			// the default row.
			if ("".equals(providerId)) {
				providerId = locationManager.resolveProviderId(cityId, "current");
				selectedProviderId = null;
			} else {
				selectedProviderId = providerId;
			}
			WeatherRequest request = new WeatherRequest(cityId, "current", providerId);
			request.setSelectedProviderId(selectedProviderId);
			WeatherCache cache = WeatherManager.getInstance().getCache();
			WeatherRecord record = cache.getRecord(request, false);
			// A valid cached record fills the row before the network load finishes; the load still
			// runs and overwrites it.
			if (record != null && record.isValid()) {
				this.updateProviderIcon(request.getSelectedProviderId(), record);
			}

			request.manual = true;
			request.citem = "currentProviders";
			Task2 task = new WeatherLoadTask(request);
			task.onFinishSignal.add(this.providerLoadedListener);
			this.loadGroup.add(task, true, "parallel");
		}

		// The finish listener is attached after all tasks are queued and before start, so it fires
		// only once every task has finished.
		this.loadGroup.onFinishSignal.add(this.allLoadedListener);
		this.loadGroup.start();
	}

	private String getDefaultProviderId() {
		return defaultProviderId;
	}

	private void onProviderClicked(int index) {
		ProviderChoice providerChoice = (ProviderChoice) adapter.getItem(index);
		String providerId = providerChoice.providerId;
		providerChosen = true;
		selectedProviderId = providerId;
		updateSelectedIndex();
		selectionSignal.dispatch(null);
	}

	private void updateProviderIcon(String providerId, WeatherRecord record) {
		// Maps the provider id to its row. A null id becomes the empty id, index 0. An id not in
		// the list also falls back to 0, for example "x" gives -1 and then 0.
		int defaultId = this.providerIds.indexOf(providerId == null ? "" : providerId);
		if (defaultId == -1) {
			defaultId = 0;
		}

		ProviderChoice provider = providers.get(defaultId);
		WeatherItemData.ItemValue state = new WeatherItemData.ItemValue();
		String temperature = null;
		// defaultId now holds the base icon id from IconStyler, not a row index. Without weather
		// data the icon is that base plus WeatherIcon.UNSUPPORTED and the text stays null.
		defaultId = IconStyler.getDefaultIcon(null);
		state.text = temperature;
		state.icon = WeatherIcon.UNSUPPORTED + defaultId;
		if (record != null && record.hasWeatherModel) {
			MomentWeatherData mwd = ((MomentWeather) record).momentData;
			state.text = WeatherFormatKt.temperature(mwd, false, false);
			// The icon is the style base plus the picker's day or night value for this moment.
			state.icon = defaultId + this.iconPicker.pickForDayTime(mwd, this.isNight);
			// For the default row, the subtitle shows the title of the provider that the
			// location's server info names for current weather.
			if (providerId == null) {
				LocationInfo info = LocationInfoCollection.geti().get(record.getLocationId());
				if (info != null) {
					ServerLocationInfo serverInfo = info.getServerInfo();
					if (serverInfo.getProviderId("current") != null) {
						provider.subtitle = WeatherManager.getInstance().getProviderTitle("current", serverInfo.getProviderId("current"));
					}
				}
			}
		}

		this.iconStates.put(provider.providerId, state);
		// the default entry is stored under the empty id
		if (StringUtil.equal(this.getDefaultProviderId(), providerId)) {
			this.iconStates.put("", state);
		}

		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Gives -1, meaning no selected row, when nothing is selected. It also gives -1 when the id is
	 * not in providerIds.
	 */
	private void updateSelectedIndex() {
		int selectedIndex = -1;
		if (selectedProviderId != null) {
			selectedIndex = providerIds.indexOf(selectedProviderId);
		}
		adapter.setSelectedIndex(selectedIndex);
	}

	/**
	 * Builds one choice per id in getProviderIds order, so adapter positions match providerIds
	 * indexes. Row 0 (the empty id) is titled with the translated "Default" in place of a provider
	 * title.
	 */
	public static final List<ProviderChoice> buildProviders(String defaultProviderId) {
		List<String> providerIds = getProviderIds();
		List<ProviderChoice> result = new ArrayList<>(providerIds.size());

		for (int i = 0; i < providerIds.size(); i++) {
			String providerId = providerIds.get(i);
			String title = WeatherManager.getProviderTitle(providerId);
			ProviderChoice choice = new ProviderChoice();
			if (StringUtil.equal(providerId, "foreca-nowcasting")) {
				choice.subtitle = "By Foreca";
			}
			choice.providerId = providerId;
			choice.title = title;
			if (i == 0) {
				choice.title = RsLocale.translate("Default");
			}
			result.add(choice);
		}

		return result;
	}

	/**
	 * Returns a new list on each call: the empty id first, then WeatherManager.providerIds in
	 * their array order.
	 */
	public static final List<String> getProviderIds() {
		String[] candidates = WeatherManager.providerIds;
		boolean cf = BuildFlags.extraProvidersFlag;
		List<String> result = new ArrayList<>();
		// the empty id stands for the default provider
		result.add("");
		result.addAll(Arrays.asList(candidates));
		return result;
	}


	/**
	 * Only clears listeners on selectionSignal and the adapter. The adapter must already exist, so
	 * call this only after init.
	 */
	public void release() {
		this.selectionSignal.removeAll();
		this.adapter.onSelectionChange.removeAll();
	}

	public String getSelectedProviderId() {
		return selectedProviderId;
	}

	public void init() {
		// locationInfo must be set before init, both here and in loadCurrentProviders.
		this.isNight = this.isNight(TimeUtils.now(), this.locationInfo);
		this.listView = (ListView) activity.findViewById(R.id.provider_list);
		providerIds = getProviderIds();
		providers = buildProviders(defaultProviderId);
		this.iconStates = new HashMap<>();
		int selectedIndex = -1;
		if (selectedProviderId != null) {
			selectedIndex = providerIds.indexOf(selectedProviderId);
		}
		// The selected index is -1 when no id was set beforehand, so no row starts selected.
		adapter = new WeatherItemData(activity, providers, selectedIndex, iconStates);
		adapter.setWeatherVisible(true);
		adapter.setItemLayoutId(R.layout.provider_list_item_layout);
		adapter.setSelectionEnabled(true);

		this.listView.setAdapter(adapter);

		listView.setOnItemClickListener(( parent,  view, index,  id) -> onProviderClicked(index));

		// A selection change in the adapter is treated like a click on the newly selected
		// position.
		adapter.onSelectionChange.add( event -> {
			int selectedIndex1 = adapter.getSelectedIndex();
			onProviderClicked(selectedIndex1);
		});
		ListViews.configure(listView);
		// Runs last, because updateProviderIcon, which it can call at once for cached records,
		// needs adapter, providers and iconStates in place.
		this.loadCurrentProviders();
	}

	public boolean isNight(long time, LocationInfo info) {
		SunPositionCalc calc = this.getSunPositionCalc();
		calc.setTime(time);
		// night when the sun is below the horizon
		return calc.getSunPosition(info.getEarthPosition()).elevation < 0.0;
	}

	public boolean isProviderChosen() {
		return providerChosen;
	}

	private SunPositionCalc sunPositionCalc;

	/**
	 * Created lazily on first use and reused by later isNight calls.
	 */
	public SunPositionCalc getSunPositionCalc() {
		if (this.sunPositionCalc == null) {
			this.sunPositionCalc = new SunPositionCalc();
		}
		return this.sunPositionCalc;
	}

	public void setDefaultProviderId(String defaultProviderId) {
		this.defaultProviderId = defaultProviderId;
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	/**
	 * Null becomes the empty id, the default row. Before init the value is only stored and init
	 * reads it; after init the adapter selection updates immediately.
	 */
	public void setSelectedProviderId(String providerId) {
		selectedProviderId = providerId;
		if (selectedProviderId == null) {
			selectedProviderId = "";
		}
		if (adapter != null) {
			updateSelectedIndex();
		}
	}
}
