/*
 * Each instance copies the built-in defaults into its own map and serves typed lookups from it,
 * and put() replaces entries only in that instance. The named wrappers all go through the typed
 * getters, so a value put with an unexpected type falls back the way those getters do.
 */
package yo.host.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/** Remote-config values by key; nothing is fetched, so every value is its built-in default. */
public class RemoteConfig {
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("update_required", false);
        DEFAULTS.put("auto_update_enabled", true);
        DEFAULTS.put("remote_location", false);
        DEFAULTS.put("aggressive_background_download_allowed", false);
        DEFAULTS.put("disable_job_controller_if_aggressive_background_download_allowed", false);
        // An interval in minutes stored as a long, so getLong returns 15.
        DEFAULTS.put("job_controller_update_interval_minutes", 15L);
        DEFAULTS.put("limit_background_weather_providers", "");
        // 30 × 60 × 1000 = 1,800,000 ms, thirty minutes.
        DEFAULTS.put("limit_background_weather_delay_ms", 30 * 60 * 1000L);
        DEFAULTS.put("show_weather_in_location_search", true);
        DEFAULTS.put("five_star_trick", false);
        DEFAULTS.put("exit_ad_minimal_launch_count", 3L);
        DEFAULTS.put("foreca_radar_us_enabled", true);
        DEFAULTS.put("foreca_radar_base_url", "");
        DEFAULTS.put("network_id_new", "");
        DEFAULTS.put("content_provider_id_new", "");
    }

    /** Fires when the values change (never, as nothing is fetched). */
    public final Signal<Event> onChange = new Signal<>();
    /**
     * A copy, so put() never changes DEFAULTS or other instances.
     */
    private final Map<String, Object> values = new HashMap<>(DEFAULTS);

    /** The value, false when the key is unknown. */
    public boolean getBoolean(String key) {
        Object v = values.get(key);
        // Values that are not Boolean are parsed from their text, so the string "true" in any case
        // gives true. An unknown key yields the text "null" and so false.
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
    }

    /** The value, 0 when the key is unknown. */
    public long getLong(String key) {
        Object v = values.get(key);
        // Only Number values convert; a number stored as a string also gives 0.
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /** The value, "" when the key is unknown. */
    public String getString(String key) {
        Object v = values.get(key);
        // Non-strings become their text, so a stored false gives "false".
        return v == null ? "" : String.valueOf(v);
    }

    public boolean isUpdateRequired() {
        return getBoolean("update_required");
    }

    public boolean isAutoUpdateEnabled() {
        return getBoolean("auto_update_enabled");
    }

    /** Whether geo-location info comes through the remote location service. */
    public boolean isRemoteLocation() {
        return getBoolean("remote_location");
    }

    public boolean isAggressiveBackgroundDownloadAllowed() {
        return getBoolean("aggressive_background_download_allowed");
    }

    /** Whether the provider is one whose background downloads are limited (the comma list "limit_background_weather_providers"). */
    public boolean isLimitedProvider(String providerId) {
        // The list is split on bare commas with no trimming, so "a,b" matches "b" but "a, b" does
        // not. The default empty string splits into one empty entry, so no real id matches, and a
        // null id is never limited.
        return providerId != null && Arrays.asList(getString("limit_background_weather_providers").split(",")).contains(providerId);
    }

    public boolean shouldLimitBackgroundWeather(String providerId) {
        return isLimitedProvider(providerId);
    }

    /** Sets a value in place of its default, as a fetch would. */
    public void put(String key, Object value) {
        values.put(key, value);
    }
}
