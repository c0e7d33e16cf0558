/*
 * Shows a selectable list of weather providers without weather data. The ids are the empty default
 * id, then either current or forecast provider ids depending on a build flag, plus "nws" when the
 * location is in the USA. The selected id is kept, the adapter's selected row follows it, and
 * selectionSignal fires on each click or selection change. Setters must run before init.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rs.lib.mp.event.Signal;

import app.weather.cache.WeatherManager;

import rs.lib.mp.BuildFlags;
import rs.lib.mp.locale.RsLocale;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.ui.weather.model.ProviderChoice;
import yo.lib.model.location.LocationInfo;

public class ProviderSelector {
	private final Activity activity;
	private ListView providerList;
	private List<String> providerIds;
	private String defaultProviderId;
	private LocationInfo locationInfo;
	private boolean providerChosen;
	private List<ProviderChoice> providers;
	private WeatherItemData adapter;
	public Signal selectionSignal = new Signal();
	private String selectedProviderId;


	public ProviderSelector(Activity activity) {
		this.activity = activity;
	}

	private void onProviderClicked(int index) {
		ProviderChoice providerChoice = (ProviderChoice) adapter.getItem(index);
		String providerId = providerChoice.providerId;
		providerChosen = true;
		selectedProviderId = providerId;
		updateSelectedIndex();
		this.selectionSignal.dispatch(null);
	}

	/**
	 * A null id selects row 0, the default. An id missing from the list gives -1.
	 */
	private void updateSelectedIndex() {
		int selectedIndex = 0;
		if (selectedProviderId != null) {
			selectedIndex = providerIds.indexOf(selectedProviderId);
		}
		adapter.setSelectedIndex(selectedIndex);
	}

	/**
	 * The build flag picks which id array is offered. forceNws appends "nws" last. For example,
	 * candidates [a, b] with forceNws true give ["", a, b, "nws"].
	 */
	public static List<String> getProviderIds(boolean forceNws) {
		String[] candidates = BuildFlags.useAlternativeProviders ? WeatherManager.currentProviderIds : WeatherManager.forecastProviderIds;
		List<String> result = new ArrayList<>();
		// the empty id stands for the default provider
		result.add("");
		result.addAll(Arrays.asList(candidates));
		if (forceNws) {
			result.add("nws");
		}
		return result;
	}

	/**
	 * Builds one choice per id from getProviderIds, in the same order, so adapter positions match
	 * providerIds indexes. defaultProviderId is not read here.
	 */
	public static List<ProviderChoice> buildProviders(String defaultProviderId, boolean forceNws) {
		List<String> providerIds = getProviderIds(forceNws);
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

	public void release() {
		this.selectionSignal.removeAll();
	}

	public String getSelectedProviderId() {
		return selectedProviderId;
	}

	public void init() {
		providerList = (ListView) activity.findViewById(R.id.provider_list);
		// locationInfo must be set first. The same isUsa value goes to both calls, so providers
		// and providerIds stay the same length and order.
		providerIds = getProviderIds(locationInfo.isUsa());
		providers = buildProviders(defaultProviderId, locationInfo.isUsa());
		int selectedIndex = 0;
		if (selectedProviderId != null) {
			selectedIndex = providerIds.indexOf(selectedProviderId);
		}
		// Weather is hidden and the adapter gets an empty map, so rows show only titles and
		// subtitles.
		adapter = new WeatherItemData(activity, providers, selectedIndex, Collections.<String, WeatherItemData.ItemValue>emptyMap());
		adapter.setWeatherVisible(false);
		adapter.setItemLayoutId(R.layout.provider_list_item_layout);
		adapter.setSelectionEnabled(true);

		// Adapter selection changes and list clicks both go through onProviderClicked, which
		// stores the id and dispatches selectionSignal.
		adapter.onSelectionChange.add( event -> {
			int selectedIndex1 = adapter.getSelectedIndex();
			onProviderClicked(selectedIndex1);
		});

		providerList.setAdapter(adapter);

		providerList.setOnItemClickListener(( parent, view, index, id) -> onProviderClicked(index));
	}

	public boolean isProviderChosen() {
		return providerChosen;
	}

	public void setDefaultProviderId(String defaultProviderId) {
		this.defaultProviderId = defaultProviderId;
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	/**
	 * Null is stored as the empty id, the default row. The adapter is updated only once init has
	 * created it.
	 */
	public void setSelectedProviderId(String value) {
		selectedProviderId = value;
		if (selectedProviderId == null) {
			selectedProviderId = "";
		}
		if (adapter != null) {
			updateSelectedIndex();
		}
	}

}
