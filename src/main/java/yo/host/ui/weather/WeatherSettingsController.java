/*
 * Holds one location being edited and changes its weather settings: the current and forecast
 * provider ids and the weather station. loadLocation must run first. It sets the location id, the
 * city id, the base info found through resolveId and the city info that all getters and setters
 * work on. Setters change that LocationInfo in memory. They persist only with save = true or a
 * later save(), which applies the location and then invalidates and applies the location manager.
 * The title methods turn the stored ids and station into display text, using the translated
 * "Default" when no provider is set.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import app.core.AppLog;

import app.weather.cache.WeatherManager;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.ThrowableUtil;
import rs.lib.mp.astro.SunPositionCalc;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.time.TimeUtils;
import rs.lib.util.StringUtil;

import yo.host.ui.location.properties.StationListActivity;
import yo.host.App;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;

public class WeatherSettingsController {

	private String cityId;
	private String locationId;
	private LocationManager locationManager;
	private LocationInfo baseLocationInfo;
	private LocationInfo locationInfo;
	private SunPositionCalc sunPositionCalc;

	public WeatherSettingsController() {
		this.locationManager = App.getInstance().getModel().getLocationManager();
	}

	/**
	 * A null id means the location follows the default provider, so it shows as "Default".
	 */
	private String localizeProviderName(String providerId) {
		if (providerId == null) {
			return RsLocale.translate("Default");
		}
		return WeatherManager.getProviderTitle(providerId);
	}

	/**
	 * Applies the edited location first, then invalidates and applies the location manager so the
	 * change takes effect.
	 */
	public void save() {
		this.getLocationInfo().apply();
		this.locationManager.invalidate();
		this.locationManager.apply();
	}

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	/**
	 * With no location loaded or no station, this returns "Default". Otherwise it returns the
	 * station name, prefixed by its clean id in bold when there is one.
	 */
	public CharSequence getStationTitle() {
		LocationInfo info = this.getLocationInfo();
		StationInfo station = info != null ? info.getStationInfo() : null;
		if (station == null) {
			return RsLocale.translate("Default");
		} else {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(station.getName());
			String cleanId = station.getCleanId();
			if (cleanId != null) {
				sb.insert(0, cleanId + " ");
				// The span covers only
				// the clean id just inserted at 0, e.g. "KJFK" in "KJFK Kennedy".
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0, cleanId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			return sb;
		}
	}

	/**
	 * Without a station, this uses the location's current provider or, when none is set, the one
	 * WeatherManager finds for "current". With a station, the label prefix is inserted before the
	 * bold clean id, and the span shifts with the text, giving for example "Weather station: ID
	 * Name" with only ID bold.
	 */
	public CharSequence getCurrentProviderTitle() {
		LocationInfo info = this.locationInfo;
		StationInfo station = info != null ? info.getStationInfo() : null;
		if (station == null) {
			String currentProviderId = this.getLocationProviderId("current");
			if (currentProviderId == null) {
				currentProviderId = WeatherManager.getInstance().findProviderId("current");
			}

			return WeatherManager.getInstance().getProviderTitle("current", currentProviderId);
		} else {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(station.getName());
			String cleanId = station.getCleanId();
			if (cleanId != null) {
				sb.insert(0, cleanId + " ");
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0, cleanId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			sb.insert(0, RsLocale.translate("Weather station") + ": ");
			return sb;
		}
	}

	/**
	 * Resolves through locationId, the id as loaded, not the city id.
	 */
	public String resolveDefaultProvider(String providerType) {
		return this.locationManager.resolveDefaultProviderId(locationId, providerType);
	}

	/**
	 * A location without a forecast provider falls back to the provider WeatherManager finds for
	 * "forecast".
	 */
	public CharSequence getForecastProviderTitle() {
		String providerId = this.getLocationProviderId("forecast");
		if (providerId == null) {
			providerId = WeatherManager.getInstance().findProviderId("forecast");
		}

		return WeatherManager.getInstance().getProviderTitle("forecast", providerId);
	}

	public LocationInfo getBaseLocationInfo() {
		return baseLocationInfo;
	}

	public String getLocationProviderId(String type) {
		return this.getLocationInfo().getProviderId(type);
	}

	/**
	 * Builds "current / forecast" as plain text. Both unset gives "Default". The current part
	 * shows a provider name unless a current id and a station are both set, in which case it shows
	 * the station. For example, current unset and forecast "f" give "Default / " followed by the
	 * title of f. A null provider name is reported and yields "".
	 */
	public CharSequence getProviderSummary() {
		LocationInfo info = this.getLocationInfo();
		SpannableStringBuilder result = new SpannableStringBuilder();

		String currentProviderId = info.getProviderId("current");
		String forecastProviderId = info.getProviderId("forecast");
		if (currentProviderId == null && forecastProviderId == null) {
			result.append(RsLocale.translate("Default"));
		} else {
			StationInfo station = info.getStationInfo();
			if (currentProviderId == null || info.getStationInfo() == null) {
				String providerName = this.localizeProviderName(currentProviderId);
				if (providerName == null) {
					ErrorReporter.setParam("currentProviderId", currentProviderId);
					ErrorReporter.report(new IllegalStateException("providerName is null"));
					return "";
				}

				result.append(providerName);
			} else {
				result.append(station.getName());
				String cleanId = station.getCleanId();
				if (cleanId != null) {
					result.insert(0, cleanId + " ");
					result.setSpan(new StyleSpan(Typeface.BOLD), 0, cleanId.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				result.insert(0, RsLocale.translate("Weather station") + ": ");
			}

			result.append(" / ");
			result.append(this.localizeProviderName(forecastProviderId));
		}

		// toString drops the bold span built above.
		return result.toString();
	}

	/**
	 * Reloads using the location manager's currently selected id.
	 */
	public void reloadLocation() {
		String id = this.locationManager.getSelectedId();
		this.loadLocation(id);
	}

	/**
	 * The base info comes from resolveId and is used for coordinates. The editable info comes from
	 * the city id and holds the provider and station settings.
	 */
	public void loadLocation(String locationId) {
		this.locationId = locationId;
		this.cityId = this.locationManager.resolveCityId(locationId);
		this.baseLocationInfo = LocationInfoCollection.geti().get(this.locationManager.resolveId(locationId));
		this.locationInfo = LocationInfoCollection.geti().get(this.cityId);
	}

	public boolean isNight(long time, LocationInfo info) {
		SunPositionCalc calc = this.getSunPositionCalc();
		calc.setTime(time);
		// night when the sun is below the horizon
		return calc.getSunPosition(info.getEarthPosition()).elevation < 0.0;
	}

	/**
	 * Choosing a current provider also clears any station. With save false the change stays in
	 * memory until save().
	 */
	public void onCurrentProviderSelected(String providerId, boolean save) {
		AppLog.logf("WeatherSettingsController", "onCurrentProviderSelected: %s, apply=%b", providerId, save);
		LocationInfo location = this.getLocationInfo();
		location.setProviderId("current", providerId);
		location.setStationInfo(null);
		if (save) {
			location.apply();
		}

		if (save) {
			this.locationManager.invalidate();
			this.locationManager.apply();
		}
	}

	public void onForecastProviderSelected(String providerId, boolean save) {
		AppLog.logf("WeatherSettingsController", "onForecastProviderSelected: %s, apply=%b", providerId, save);
		// The empty id is turned into null, meaning default, and logged with a stack trace.
		if ("".equals(providerId)) {
			AppLog.log("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string", "stack...\n" + ThrowableUtil.currentStackTrace());
			providerId = null;
		}

		LocationInfo location = this.getLocationInfo();
		location.setProviderId("forecast", providerId);
		if (save) {
			location.apply();
		}

		if (save) {
			this.locationManager.invalidate();
			this.locationManager.apply();
		}
	}

	/**
	 * Changes the provider for the given type in WeatherManager, not on this location.
	 */
	public void onGlobalProviderSelected(String providerId, String type) {
		AppLog.logf("WeatherSettingsController", "onGlobalProviderSelected: %s, requestId=%s", providerId, type);
		WeatherManager.getInstance().setProviderId(type, providerId);
	}

	public void onStationSelected(String id, StationInfo station, boolean save) {
		AppLog.logf("WeatherSettingsController", "onStationSelected: providerId=%s, st=%s, apply=%b", id, station, save);
		// Like the other setters, saving here applies the location and then invalidates and applies
		// the location manager.
		this.locationInfo.setProviderId("current", id);
		this.locationInfo.setStationInfo(station);
		if (save) {
			this.locationInfo.apply();
			this.locationManager.invalidate();
			this.locationManager.apply();
		}
	}

	/**
	 * Throws when no location is loaded. For "#home" with geolocation on, it uses the
	 * geolocation's coordinates; otherwise it uses the base location's. It also passes whether the
	 * sun is down there now, and the result returns to the caller's activity under requestCode.
	 */
	public void openStationList(Activity activity, int requestCode) {
		if (this.cityId == null) {
			throw new RuntimeException("locationId missing");
		} else {
			Intent intent = new Intent();
			double latitude ;
			double longitude;
			if (this.locationManager.isGeoLocationEnabled() && StringUtil.equal(locationId, "#home")) {
				GeoLocationInfo geo = locationManager.getGeoLocationInfo();
				latitude = geo.getLatitude();
				longitude = geo.getLongitude();
			} else {
				latitude = baseLocationInfo.getEarthPosition().getLatitude();
				longitude = baseLocationInfo.getEarthPosition().getLongitude();
			}
			intent.putExtra("extraLatitudeId", latitude);
			intent.putExtra("extraLongitudeId", longitude);
			intent.putExtra("extraLocationId", baseLocationInfo.getId());
			intent.putExtra("extraIsNight", isNight(TimeUtils.now(), baseLocationInfo));
			intent.setClass(activity, StationListActivity.class);
			activity.startActivityForResult(intent, requestCode);
		}
	}

	public SunPositionCalc getSunPositionCalc() {
		if (this.sunPositionCalc == null) {
			this.sunPositionCalc = new SunPositionCalc();
		}
		return this.sunPositionCalc;
	}

	/**
	 * Null restores the default for that type. Resetting "current" also drops the station. Nothing
	 * is saved here.
	 */
	public void resetProvider(String providerType) {
		this.getLocationInfo().setProviderId(providerType, null);
		if ("current".equals(providerType)) {
			this.getLocationInfo().setStationInfo(null);
		}

	}
}
