/*
 * A singleton accessor for the "userWeather" object in the options JSON, which holds how long
 * weather is kept (default 900000 ms), a report counter and the report-button flag. Getters read
 * without creating anything. Each setter fetches the object with create=true, which already
 * invalidates the writable options, then writes the value and invalidates again. setKeepWeatherMs
 * and setReportCount return early when the stored value already matches, so nothing is written or
 * invalidated.
 */
package yo.host.settings;

import app.json.JsonUtil;

import org.json.JSONObject;

import yo.host.App;
import yo.host.core.AppConfig;
import yo.host.model.LicenseManager;
import yo.lib.model.repository.Options;

public final class WeatherSettings {
    public static final WeatherSettings INSTANCE = new WeatherSettings();

    private WeatherSettings() {
    }

    private final JSONObject getUserWeatherJson(boolean create) {
        Options options = Options.geti(create);
        JSONObject json = JsonUtil.getOrCreateObject(options.getJson(), "userWeather", create);
        // The writable options are invalidated here only when create is true; reads leave them
        // untouched.
        if (create) {
            Options.getWrite().invalidate();
        }
        return json;
    }

    public final long getKeepWeatherMs() {
        return JsonUtil.getLong(getUserWeatherJson(false), "keepWeatherMs", 900000L);
    }

    public final long getReportCount() {
        return JsonUtil.getLong(getUserWeatherJson(false), "reportCount", 0L);
    }

    /**
     * Returns whether the weather report button is shown.
     * Unless set explicitly, it is shown after 20 activity sessions when the license manager allows it.
     */
    public final boolean isReportButtonAllowed() {
        App host = App.geti();
        AppConfig model = host.getModel();
        LicenseManager licenseManager = model.getLicenseManager();
        // Default only: for example, 25 sessions with a license gives true, and 19 sessions gives
        // false whatever the license; a stored "showReportButton" overrides either result.
        boolean allowed = GeneralOptions.getActivitySessionCount() >= 20 && licenseManager.isLicensed();
        return isShowReportButton(allowed);
    }

    public final boolean isShowReportButton(boolean defaultValue) {
        return JsonUtil.getBooleanOr(getUserWeatherJson(false), "showReportButton", defaultValue);
    }

    public final void setKeepWeatherMs(long ms) {
        if ((float) getKeepWeatherMs() == ((float) ms)) {
            return;
        }
        JsonUtil.putLong(getUserWeatherJson(true), "keepWeatherMs", ms);
        Options.getWrite().invalidate();
    }

    public final void setShowReportButton(boolean show) {
        JSONObject json = getUserWeatherJson(true);
        JsonUtil.putBoolean(json, "showReportButton", show);
        Options.getWrite().invalidate();
    }

    public final void setReportCount(long count) {
        if (getReportCount() == count) {
            return;
        }
        JSONObject json = getUserWeatherJson(true);
        JsonUtil.putLong(json, "reportCount", count);
        Options.getWrite().invalidate();
    }
}
