/*
 * Reads and writes notification settings in a nested notification object of the options JSON;
 * rain, temperature and temperature_leap each keep their own enabled flag in a further nested
 * object. Every setter first compares with the current value, default included, and returns
 * without writing when they match, so unset keys keep following their defaults.
 * getNotificationJson(true) already invalidates, and the setters invalidate again after writing.
 */
package yo.host.settings;

import android.os.Build;

import lib.android.DeviceInfo;
import app.json.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.Analytics;
import rs.lib.mp.BuildFlags;

import yo.host.App;
import yo.host.core.AdsPolicy;
import yo.lib.model.repository.Options;

public class NotificationOptions {

	private static JSONObject getNotificationJson(boolean write) {
		JSONObject json = JsonUtil.getOrCreateObject(Options.geti(write).getJson(), "notification", write);
		if (write) {
			Options.getWrite().invalidate();
		}
		return json;
	}

	public static String getNotificationTheme() {
		JSONObject json = getNotificationJson(false);

		//check if it is Huawei phone
		boolean isHuawei =
				Build.MANUFACTURER.toLowerCase().indexOf("Huawei".toLowerCase()) != -1 &&
				Build.MODEL.indexOf("Nexus") == -1 &&
				Build.MODEL.indexOf("Y") == -1;

		// devices where the "default" theme is replaced with "day"
		boolean isDefaultBlackTextColorPatch =
				(DeviceInfo.isNotificationTextDark && Build.VERSION.SDK_INT < 28) ||
				isHuawei ||
				Build.MANUFACTURER.toLowerCase().indexOf("Letv".toLowerCase()) != -1 ||
				Build.MANUFACTURER.toLowerCase().indexOf("Coolpad".toLowerCase()) != -1 ||
				Build.MANUFACTURER.toLowerCase().indexOf("asus".toLowerCase()) != -1 ||
				Build.MANUFACTURER.toLowerCase().indexOf("LeMobile".toLowerCase()) != -1 ||
				Build.MANUFACTURER.toLowerCase().indexOf("nubia".toLowerCase()) != -1;
		// The stored theme defaults to default. On matched devices a default theme, in any letter
		// case, is returned as day, and any other stored theme passes through unchanged. Matched
		// devices are those with dark notification text below API 28, or those whose manufacturer
		// matches the first check or one of the listed manufacturer substrings.
		String theme = JsonUtil.getStringOr(json, "theme", "default");
		if (isDefaultBlackTextColorPatch && "default".equalsIgnoreCase(theme)) {
			theme = "day";
		}

		return theme;
	}

	public static boolean isForecastEnabled() {
		AdsPolicy adPolicy = App.geti().getMonetization().getAdsPolicy();
		// The default follows live state: true when the ads policy is both enabled and ready, or
		// in developer builds. Because setForecastEnabled skips writes equal to this value, the
		// stored key stays absent until the user picks the opposite.
		boolean defaultValue = (adPolicy.isEnabled() && adPolicy.isReady()) || BuildFlags.isDeveloper;
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableForecast", defaultValue);
	}

	public static boolean isLandscapeNotificationsEnabled() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableLandscapeNotifications", true);
	}

	public static boolean isNotificationsEnabled() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enable", true);
	}

	public static boolean isSystemBlocked() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "systemBlocked", false);
	}

	public static boolean isRainEnabled() {
		// getObject reads the nested object without the create step that the setters use; enabled
		// defaults to true.
		return JsonUtil.getBooleanOr(JsonUtil.getObject(getNotificationJson(false), "rain"), "enabled", true);
	}

	public static boolean isTemperatureEnabled() {
		return JsonUtil.getBooleanOr(JsonUtil.getObject(getNotificationJson(false), "temperature"), "enabled", true);
	}

	public static boolean isTemperatureLeapEnabled() {
		return JsonUtil.getBooleanOr(JsonUtil.getObject(getNotificationJson(false), "temperature_leap"), "enabled", true);
	}

	public static void setForecastEnabled(boolean value) {
		if (isForecastEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableForecast", value);
		Options.getWrite().invalidate();
	}

	public static void setLandscapeNotificationsEnabled(boolean value) {
		if (isLandscapeNotificationsEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableLandscapeNotifications", value);
		Options.getWrite().invalidate();
	}

	public static void setNotificationsEnabled(boolean value) {
		if (isNotificationsEnabled() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enable", value);
		Options.getWrite().invalidate();
	}

	public static void setSystemBlocked(boolean value) {
		if (isSystemBlocked() == value) return;
		// Runs only on a change. Becoming blocked resets the temperatureNotificationMissing offer
		// counters (delta back to its default, count to 0); unblocking logs an analytics event
		// instead.
		if (value) {
			OfferOptions.resetOffer("temperatureNotificationMissing");
		}
		else {
			Analytics.logEvent("temperature_notification_recovered", null);
		}
		JsonUtil.putBoolean(getNotificationJson(true), "systemBlocked", value);
		Options.getWrite().invalidate();
	}

	public static void setRainEnabled(boolean value) {
		if (isRainEnabled() == value) return;
		// The nested rain object is fetched with getOrCreateObject before its enabled flag is set;
		// the temperature setters below do the same.
		JSONObject json = JsonUtil.getOrCreateObject(getNotificationJson(true), "rain", true);
		JsonUtil.putBoolean(json, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setEnableOnLockScreen(boolean value) {
		if (isEnableOnLockScreen() == value) return;
		JsonUtil.putBoolean(getNotificationJson(true), "enableOnLockScreen", value);
		Options.getWrite().invalidate();
	}

	public static void setTemperatureEnabled(boolean value) {
		if (isTemperatureEnabled() == value) return;
		JSONObject json = JsonUtil.getOrCreateObject(getNotificationJson(true), "temperature", true);
		JsonUtil.putBoolean(json, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setTemperatureLeapEnabled(boolean value) {
		if (isTemperatureLeapEnabled() == value) return;
		JSONObject json = JsonUtil.getOrCreateObject(getNotificationJson(true), "temperature_leap", true);
		JsonUtil.putBoolean(json, "enabled", value);
		Options.getWrite().invalidate();
	}

	public static void setTheme(String theme) {
		JsonUtil.putString(getNotificationJson(true), "theme", theme);
		Options.getWrite().invalidate();
	}

	public static boolean isEnableOnLockScreen() {
		return JsonUtil.getBooleanOr(getNotificationJson(false), "enableOnLockScreen", true);
	}
}
