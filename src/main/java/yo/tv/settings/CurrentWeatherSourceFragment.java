/*
 * Shows a Leanback single-choice list of current-weather providers for the base location, with
 * each provider's cached temperature and icon, and stores the chosen provider through
 * WeatherSettingsController. onCreate prepares the location and the night flag before
 * onCreateActions builds one row per ProviderChoice, using the list index as the row id. onStart
 * queues one WeatherLoadTask per provider to run in parallel, and each finished task finds its row
 * by selected provider id and redraws it through updateProviderRow. A back press can open one or
 * two dialogs before saveProviderSelection and navigateBack run. onStop cancels the queue and
 * saves when the selection changed.
 */
package yo.tv.settings;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

import app.weather.cache.MomentWeatherData;
import app.weather.cache.WeatherFormatKt;
import app.weather.cache.WeatherLoadTask;
import app.weather.cache.WeatherManager;
import app.weather.cache.WeatherRequest;
import app.weather.cache2.MomentWeather;
import app.weather.cache2.WeatherCache;
import app.weather.cache2.WeatherRecord;

import app.core.list.ListUtil;

import rs.lib.mp.astro.SunPositionCalc;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskQueue;
import rs.lib.mp.time.TimeUtils;

import yo.app.R;
import yo.host.App;
import yo.host.ui.weather.ProviderListController;
import yo.host.ui.weather.WeatherItemData;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.model.ProviderChoice;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.widget.IconStyler;

public class CurrentWeatherSourceFragment extends SettingsBaseFragment {
	/**
	 * Selection id captured in onCreateActions; it is compared by reference with
	 * selectedProviderId in onBackPressed and onStop to detect a change.
	 */
	private String originalProviderId;
	private String selectedProviderId;
	private WeatherSettingsController weatherSettings;
	/**
	 * Index into both providerChoices and the actions list; showUseProviderDialog reads the chosen
	 * title through it.
	 */
	private int selectedIndex;
	private List<ProviderChoice> providerChoices;
	/**
	 * Non-null only while a loading round runs, which stops loadProviderStatuses from starting a
	 * second round.
	 */
	private TaskQueue taskQueue;
	private WeatherIconPicker iconPicker;
	/**
	 * Computed once in onCreate from the current time, so every row uses the same day or night
	 * icon set.
	 */
	private boolean isNight;
	private SunPositionCalc sunPositionCalculator;
	/**
	 * Clears taskQueue when the whole queue finishes, so a later onStart can start a new round.
	 */
	private EventListener onTaskQueueFinished = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (onTaskQueueFinished == null || taskQueue == null) {
				return;
			}
			taskQueue.onFinishSignal.remove(onTaskQueueFinished);
			taskQueue = null;
		}
	};
	/**
	 * Set in onStop so that task finish events arriving afterwards leave the actions untouched.
	 */
	private boolean isStopped;
	/**
	 * Runs once per finished load task: it detaches itself, then maps the task's request back to a
	 * row. The default row sends a null selected provider id, so that request matches the row
	 * whose providerId is "".
	 */
	private EventListener onProviderTaskFinished = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (isStopped) {
				return;
			}
			Task task = ((TaskEvent)event).getTask();
			task.onFinishSignal.remove(this);
			final WeatherLoadTask weatherLoadTask = (WeatherLoadTask)task;
			final WeatherRequest request = weatherLoadTask.getRequest();
			int i = ListUtil.indexOf( providerChoices, new ListUtil.ListCondition<ProviderChoice>() {
				@Override
				protected boolean condition() {
					if(request.getSelectedProviderId() == null) {
						return "".equals(item.providerId);
					}
					return item.providerId.equals(request.getSelectedProviderId());
				}
			} );

			// a request with no matching row (-1) has no row to update
			if (i != -1) {
				updateProviderRow(i);
			}
		}
	};
	/**
	 * Set when the Foreca forecast opt-in is accepted; it makes saveProviderSelection(true) reset
	 * the forecast provider as well.
	 */
	private boolean forecastEnabled;
	/**
	 * Gates needsForecastPrompt; cancelling the opt-in dialog sets it to true again.
	 */
	private boolean pendingPrompt = true;

	/**
	 * With forecastTogether, resets the "current" provider, and also the "forecast" provider when
	 * forecastEnabled, before recording the selection as the global current provider. The
	 * selection is read into a local before any reset.
	 */
	private void saveProviderSelection(boolean forecastTogether) {
		String currentProviderId = this.selectedProviderId;
		if (forecastTogether) {
			weatherSettings.resetProvider("current");
			if (forecastEnabled) {
				weatherSettings.resetProvider("forecast");
			}
		}

		weatherSettings.onGlobalProviderSelected(currentProviderId, "current");
	}

	/**
	 * When the location has its own current provider, opens a dialog and returns false so the
	 * caller keeps the screen open, because the dialog buttons save and navigate back themselves.
	 * Otherwise it saves without resetting and returns true.
	 */
	private boolean ensureCurrentProvider() {
		if (weatherSettings.getLocationProviderId("current") != null) {
			showUseProviderDialog();
			return false;
		}
		saveProviderSelection(false);
		return true;
	}

	/**
	 * Builds each request the same way updateProviderRow does, so both look up the same cache
	 * record. Rows with a valid cached record are drawn right away, but every row still gets a
	 * load task.
	 */
	private void loadProviderStatuses() {
		if (taskQueue != null) {
			return;
		}
		taskQueue = new TaskQueue();
		List<ProviderChoice> providers = providerChoices;
		LocationManager locationManager = App.getInstance().getConfig().getLocationManager();

		for (int i = 0; i < providers.size(); i++) {
			ProviderChoice choice = providers.get(i);
			String locationId = weatherSettings.getBaseLocationInfo().getId();
			String selectionId = choice.providerId;
			String subProviderId = null;
			String provider;
			// The default row resolves the location's provider and leaves the selected provider
			// null; any other row uses its id for both, so "foreca" gives provider "foreca" and
			// selected "foreca".
			if ("".equals(selectionId)) {
				provider = locationManager.resolveProviderId(locationId, "current");
			}
			else {
				provider = selectionId;
				subProviderId = selectionId;
			}

			WeatherRequest request = new WeatherRequest(locationId, "current", provider);
			request.setSelectedProviderId(subProviderId);
			request.citem = "tvCurrentProviders";
			WeatherCache cache = WeatherManager.getInstance().getCache();
			WeatherRecord cachedDataEntry = cache.getRecord(request, false);
			if (cachedDataEntry != null && cachedDataEntry.isValid()) {
				updateProviderRow(i);
			}

			WeatherLoadTask loadTask = new WeatherLoadTask(request);
			// The row listener is attached before the task is queued, so the row is updated when
			// the task finishes.
			loadTask.onFinishSignal.add(this.onProviderTaskFinished);
            taskQueue.add(loadTask, true, "parallel");
		}
		taskQueue.onFinishSignal.add(this.onTaskQueueFinished);
		taskQueue.start();
	}

	/**
	 * True only while pendingPrompt is set, the new selection is "foreca" or "foreca-nowcasting",
	 * and WeatherManager's forecast provider is not "foreca". For example, "foreca-nowcasting"
	 * with a null forecast provider gives true.
	 */
	private boolean needsForecastPrompt() {
		if (!this.pendingPrompt) {
			return false;
		}
		if ("foreca".equals(selectedProviderId) || "foreca-nowcasting".equals(selectedProviderId)) {
			if (!"foreca".equals(WeatherManager.getInstance().getSelectedProviderId("forecast"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Names the chosen row and the location. Yes saves with forecastTogether set and No saves
	 * without it; both then navigate back.
	 */
	private void showUseProviderDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder( this.getActivity() );
		b.setMessage(RsLocale.format("Do you want to use \"{0}\" for \"{1}\"?", this.providerChoices.get(this.selectedIndex).title, this.weatherSettings.getLocationInfo().getName()));

		b.setPositiveButton(RsLocale.localize("Yes"), (dialog, which) -> {
			this.saveProviderSelection(true);
			this.navigateBack();
		});
		b.setNegativeButton(RsLocale.localize("No"), (dialog, which) -> {
			this.saveProviderSelection(false);
			this.navigateBack();
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Yes makes "foreca" the forecast provider and sets forecastEnabled. Both buttons then go
	 * through ensureCurrentProvider, which can open the second dialog, and navigate back only when
	 * it returns true.
	 */
	private void showForecastOptInDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder( this.getActivity() );
		b.setMessage(RsLocale.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderTitle("foreca")));

		b.setPositiveButton(RsLocale.localize("Yes"), (dialog, which) -> {
			this.forecastEnabled = true;
			this.weatherSettings.onGlobalProviderSelected("foreca", "forecast");
			if (this.ensureCurrentProvider()) {
				this.navigateBack();
			}
		});
		b.setNegativeButton(RsLocale.localize("No"), (dialog, which) -> {
			if (this.ensureCurrentProvider()) {
				this.navigateBack();
			}
		});
		b.setOnCancelListener(dialog -> {
			this.pendingPrompt = true;
		});
		AlertDialog dialog = b.create();
		dialog.show();
	}

    /**
     * Rebuilds one row from the cache and swaps it into a copy of the actions list through
     * setActions. The row keeps its title and check set, and is checked again if it matches
     * selectedProviderId. Without a weather model the description stays empty and the icon is a
     * transparent rectangle.
     */
    private void updateProviderRow(int index) {
		LocationManager locationManager = App.getInstance().getConfig().getLocationManager();
		ProviderChoice choice = this.providerChoices.get(index);

		GuidedAction action = getActions().get(index);

		String title = choice.title;
		WeatherItemData.Content card = new WeatherItemData.Content();

		String subProviderId = null;
		// Base resource id; the icon picker's result is added to it as an offset.
		int defaultIcon = IconStyler.getDefaultIcon(null);
		WeatherCache cache = WeatherManager.getInstance().getCache();
		LocationInfo info = this.weatherSettings.getBaseLocationInfo();
		String selectionId = choice.providerId;
		String description = "";
		int iconRes = R.drawable.transparent_rect;
		String providerId;
		if ("".equals(selectionId)) {
			providerId = locationManager.resolveProviderId(info.getId(), "current");
		}
		else {
			providerId = selectionId;
			subProviderId = selectionId;
		}

		WeatherRequest request = new WeatherRequest(info.getId(), "current", providerId);
		request.setSelectedProviderId( subProviderId );
		WeatherRecord cachedRecord = cache.getRecord(request, false);
		// Only records that have a weather model are cast to MomentWeather. The temperature
		// formatted with the first flag true becomes the row description.
		if (cachedRecord != null && cachedRecord.hasWeatherModel) {
			MomentWeather momentWeather = (MomentWeather)cachedRecord;
			MomentWeatherData data = momentWeather.momentData;
			card.temperature = WeatherFormatKt.temperature(data, false, false);
			iconRes = defaultIcon + iconPicker.pickForDayTime(data, this.isNight);
			description = WeatherFormatKt.temperature(data, true, false);
		}
		List<GuidedAction> updatedList = new ArrayList<>(getActions());

		GuidedAction newAction = new GuidedAction.Builder(getActivity()).id(index)
																		.title(action.getTitle())
																		.checkSetId(1)
																		.description(description)
																		.build();

		// mutate gives this row its own drawable state, so the white tint and alpha 204 of 255
		// (about 80%) don't affect other users of the same resource.
		if (iconRes > 0) {
			Drawable icon = ContextCompat.getDrawable(getActivity(), iconRes);
			icon = icon.mutate();

			icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			icon.setAlpha(204);

			newAction.setIcon(icon);
		}

		if (choice.providerId.equals(this.selectedProviderId)) {
			newAction.setChecked(true);
		}

		updatedList.set(index, newAction);
		setActions(updatedList);
	}

	/**
	 * True when the sun is below the horizon.
	 */
	public boolean isNightAt(long moment, LocationInfo info) {
		// Reuses the shared calculator; its time must be set before asking for the sun position.
		SunPositionCalc sunPositionCalculator = getSunPositionCalculator();
		sunPositionCalculator.setTime(moment);
		return sunPositionCalculator.getSunPosition(info.getEarthPosition()).elevation < 0;
	}

	/**
	 * Created lazily on first use and then reused.
	 */
	public SunPositionCalc getSunPositionCalculator() {
		if (sunPositionCalculator == null) {
			sunPositionCalculator = new SunPositionCalc();
		}
		return sunPositionCalculator;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(RsLocale.localize("Current weather"), null,
				getString(R.string.app_name), ContextCompat.getDrawable(
				getActivity(), R.drawable.ic_settings_white_48dp));
	}

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
		// The row id is the index given in onCreateActions. The default row's "" is stored as
		// null.
		int index = (int)action.getId();
		ProviderChoice choice = this.providerChoices.get(index);
		this.selectedProviderId = "".equals(choice.providerId) ? null : choice.providerId;
		this.selectedIndex = index;
		super.onGuidedActionClicked(action);
    }

    @Override
	public boolean onBackPressed() {
		// Reference comparison of strings; both fields are set from the same object in onCreateActions, so they
		// stay identical until a different row is clicked.
		if(this.originalProviderId == this.selectedProviderId) {
			return false;
		}

		// The forecast prompt is checked first; the location-specific check in
		// ensureCurrentProvider runs only when no prompt is needed. Returning true consumes the
		// back press while a dialog is open.
		if (needsForecastPrompt()) {
			this.showForecastOptInDialog();
			return true;
		}

		if (!this.ensureCurrentProvider()) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.weatherSettings = new WeatherSettingsController();
		this.weatherSettings.reloadLocation();
		this.iconPicker = new WeatherIconPicker();
		// Needs the base location, so it runs after reloadLocation.
		this.isNight = this.isNightAt(TimeUtils.now(), this.weatherSettings.getBaseLocationInfo());

		// The weather settings must be ready before super.onCreate, which builds the actions
		// through onCreateActions and needs the location.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cleared before loading so finish events from the new round are handled.
		this.isStopped = false;
		this.loadProviderStatuses();
	}

	@Override
	public void onStop() {
		// Uses the same reference comparison as onBackPressed, then persists the controller.
		if (this.originalProviderId != this.selectedProviderId) {
			this.weatherSettings.onGlobalProviderSelected(this.selectedProviderId, "current");
			this.weatherSettings.save();
		}
		Task task = this.taskQueue;
		if (task != null) {
			// Cancelled and cleared so the next onStart starts a fresh round.
			task.cancel();
			this.taskQueue = null;
		}

		this.isStopped = true;
		super.onStop();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		List<ProviderChoice> providers = ProviderListController.buildProviders(WeatherManager.getInstance().resolveProviderId("current"));
		// A null selection becomes "" so that it matches the default row's providerId.
		String selectedId = WeatherManager.getInstance().getSelectedProviderId("current");
		if (selectedId == null) {
			selectedId = "";
		}

        for ( int i = 0; i < providers.size(); i++) {
			ProviderChoice provider = providers.get(i);
			String detail = "";
			if (provider.subtitle != null) {
				// The subtitle is shown in parentheses: title "A" with subtitle "B" gives "A ( B
				// )".
				detail = " ( " + provider.subtitle.toString() + " )";
			}
			String titleString = provider.title + detail;

	        GuidedAction action = new GuidedAction.Builder(getActivity()).id(i)
					.title(titleString)
					.checkSetId(1)
					.description("").build();

			if (provider.providerId.equals(selectedId)) {
				// The stored selected id is "" for the default row, while onGuidedActionClicked stores null for the
				// default row. So re-clicking the default row on its own counts as a change.
				this.originalProviderId = selectedId;
				this.selectedProviderId = selectedId;
				this.selectedIndex = i;

				action.setChecked(true);
			}

			// Every row shows a progress drawable until updateProviderRow replaces its icon.
			action.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable));

	        actions.add(action);
        }

		this.providerChoices = providers;

		super.onCreateActions(actions, savedInstanceState);
    }

}
