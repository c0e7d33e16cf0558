/*
 * Reads saved overrides from the preferences once at construction and looks every key up there
 * first, then in the built-in defaults. reset() clears the overrides only in memory; save() must
 * follow for the cleared state to persist.
 */
package yo.host.config;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import yo.host.App;

/**
 * Settings the server may tune: the weather refresh limits (ms, -1 for none), the ad and purchase
 * offer timeouts (s) and switches. Values set here override the defaults until reset; save()
 * keeps them in the app's preferences.
 */
public class SettingsStore {
    private static final String KEY = "settingsStore";
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        // 30 × 60 × 1000 = 1,800,000 ms for current weather; the forecast limit below is 3 hours,
        // 10,800,000 ms.
        DEFAULTS.put("current", 30 * 60 * 1000L);
        DEFAULTS.put("forecast", 3 * 60 * 60 * 1000L);
        DEFAULTS.put("psi_enabled", false);
        DEFAULTS.put("support_gdpr", true);
        // 24 × 3600 = 86,400 s, one day.
        DEFAULTS.put("psi_display_timeout_sec", 24 * 3600L);
        DEFAULTS.put("psi_load_timeout_sec", 3600L);
        DEFAULTS.put("psi_buy_unlimited_timeout_sec", 7 * 24 * 3600L);
    }

    private final JSONObject overrides;

    public SettingsStore() {
        JSONObject json;
        try {
            // A missing entry reads as "{}", and unparsable text falls back to an empty object, so
            // the store starts unmodified instead of failing.
            json = new JSONObject(App.get().getPreferences().getString(KEY, "{}"));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        overrides = json;
    }

    private Object value(String key) {
        Object v = overrides.opt(key);
        // An override wins when present; absent keys fall through to DEFAULTS, and keys in neither
        // give null.
        return v != null ? v : DEFAULTS.get(key);
    }

    public long getLong(String key) {
        Object v = value(key);
        // Parsed JSON may return numbers as Integer or Long, so any Number is accepted; anything
        // else gives 0.
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public long getTimeoutSec(String key) {
        return getLong(key);
    }

    public boolean getBoolean(String key) {
        // Only a real Boolean true counts, so a string "true" or a missing key gives false.
        return Boolean.TRUE.equals(value(key));
    }

    public boolean isPsiEnabled() {
        return getBoolean("psi_enabled");
    }

    public boolean isModified() {
        return overrides.length() != 0;
    }

    public void reset() {
        for (Iterator<String> it = overrides.keys(); it.hasNext(); ) {
            it.next();
            it.remove();
        }
    }

    /** Keeps the overrides in the preferences, after the delay in ms. */
    public void save(long delayMs) {
        // The text is captured now, so changes made during the delay are not part of this write.
        String text = overrides.toString();
        SharedPreferences prefs = App.get().getPreferences();
        // apply() writes the preferences asynchronously, after the delay has passed on the main
        // thread.
        App.get().mainThread.postDelayed(() -> prefs.edit().putString(KEY, text).apply(), delayMs);
    }
}
