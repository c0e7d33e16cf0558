/*
 * Shows two property rows for one location, current weather and forecast. Each row holds the
 * location's own provider id and, as its summary, the title of the provider the location manager
 * resolves. Tapping a row opens the matching settings activity with request code 1 or 2 and the
 * location id. When that activity returns RESULT_OK, the fragment saves through its
 * WeatherSettingsController and refreshes the matching row. The refresh methods depend on the rows
 * staying in the order current at index 0 and forecast at index 1.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import common.core.property.PropertyItem;

import app.weather.cache.WeatherManager;
import app.core.ui.BaseFragment;

import rs.lib.mp.locale.RsLocale;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.ui.location.properties.PropertyListAdapter;
import yo.host.App;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class WeatherPropertiesFragment extends BaseFragment {
	private ListView listView;
	private LocationManager locationManager;
	private LocationInfo locationInfo;
	private WeatherSettingsController settingsController;
	private PropertyListAdapter adapter;
	private List<PropertyItem> items;
	private String locationId;
	private String cityId;

	public WeatherPropertiesFragment() {
		setLogTag("WeatherPropertiesFragment");
	}



	/**
	 * The clicked row's PropertyItem comes from the view tag, and its id picks the screen. Ids
	 * other than "current" and "forecast" do nothing.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			PropertyItem v = (PropertyItem) view.getTag();
			boolean isCurrent = StringUtil.equal(v.id, "current");
			boolean isForecast = StringUtil.equal(v.id, "forecast");
			if (isCurrent) {
				Intent intent = new Intent(getActivity(), CurrentWeatherLocationSettingsActivity.class);
				intent.putExtra("extra_location_id", locationId);
				// Request code 1 means current weather and 2 means forecast. handleActivityResult
				// uses the same numbers.
				WeatherPropertiesFragment.this.startActivityForResult(intent, 1);
			} else if (isForecast) {
				Intent intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
				intent.putExtra("extra_location_id", locationId);
				WeatherPropertiesFragment.this.startActivityForResult(intent, 2);
			}
		}
	};

	/**
	 * Expects arguments holding "extra_location_id". It loads the controller, then finds the
	 * city's LocationInfo, whose name heads the screen when "arg_show_location_name" is true.
	 */
	private void bindViews(ViewGroup root) {
		FragmentActivity activity = this.getActivity();
		Bundle arguments = this.getArguments();
		this.locationManager = App.getInstance().getModel().getLocationManager();
		locationId = arguments.getString("extra_location_id");
		this.settingsController = new WeatherSettingsController();
		this.settingsController.loadLocation(locationId);
		this.cityId = this.locationManager.resolveCityId(locationId);
		this.locationInfo = LocationInfoCollection.geti().get(this.cityId);
		boolean showLocationName = arguments.getBoolean("arg_show_location_name");
		TextView locationNameView = (TextView) root.findViewById(R.id.location_name);
		locationNameView.setText(this.locationInfo.getName());
		locationNameView.setVisibility(showLocationName ? View.VISIBLE : View.GONE);

		this.listView = (ListView) root.findViewById(R.id.weatherList);

		items = new ArrayList<>();
		String str = RsLocale.translate("Current weather");
		items.add(new PropertyItem("current", str));
		// The adapter does not exist yet here, so the refresh only fills the item and skips the
		// notify.
		this.refreshCurrentItem();

		str = RsLocale.translate("Weather forecast");
		items.add(new PropertyItem("forecast", str));
		this.refreshForecastItem();

		// Built after both items are filled, so the list first draws with complete rows.
		adapter = new PropertyListAdapter(activity, R.layout.property_view_item, this.items);

		this.listView.setAdapter(adapter);
		this.listView.setOnItemClickListener(itemClickListener);
	}

	private void onCurrentProviderResult(int resultCode, Intent data) {
		// A cancelled screen leaves the settings unsaved and the row
		// unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		this.settingsController.save();
		this.refreshCurrentItem();
	}

	/**
	 * Only an OK result saves and refreshes the forecast row; any other result changes nothing.
	 */
	private void onForecastProviderResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		this.settingsController.save();
		this.refreshForecastItem();
	}

	/**
	 * value keeps the location's explicit choice, with the empty id when none is set. summary uses
	 * the resolved provider instead, so a default setting still shows a real provider title.
	 */
	private void refreshCurrentItem() {
		PropertyItem v = items.get(0);
		String providerId = this.settingsController.getLocationProviderId("current");
		if (providerId == null) {
			providerId = "";
		}
		v.value = providerId;
		String providerTitleId = this.locationManager.resolveProviderId(locationId, "current");
		v.summary = WeatherManager.getProviderTitle(providerTitleId);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same steps as refreshCurrentItem for the forecast row at index 1.
	 */
	private void refreshForecastItem() {
		PropertyItem v = this.items.get(1);
		String providerId = this.settingsController.getLocationProviderId("forecast");
		if (providerId == null) {
			providerId = "";
		}
		v.value = providerId;
		String providerTitleId = this.locationManager.resolveProviderId(locationId, "forecast");
		v.summary = WeatherManager.getProviderTitle(providerTitleId);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.weather_properties_layout, parent, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		this.handleActivityResult(requestCode, resultCode, intent);
	}

	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Unknown request codes are ignored.
		switch (requestCode) {
			case 1:
				this.onCurrentProviderResult(resultCode, data);
				break;

			case 2:
				this.onForecastProviderResult(resultCode, data);
		}
	}

	/**
	 * Puts the resolved city id, not the locationId argument, under the same extra key the row
	 * clicks use.
	 */
	public void putLocationId(Intent intent) {
		intent.putExtra("extra_location_id", this.cityId);
	}
}
