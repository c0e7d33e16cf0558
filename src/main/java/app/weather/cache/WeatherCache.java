/*
 * Keeps the latest moment weather data together with the time it was observed and how long it
 * stays fresh, bound to the thread that created it. Most calls that change or read state assert
 * that owner thread. invalidate marks the cache enabled and notifies listeners. State round-trips
 * through toJson and readJson under "weather", "gmtObserved" and "expirationAgeMs".
 */
package app.weather.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.model.Precipitation;
import app.weather.model.WeatherConditions;

import rs.lib.mp.Threads;
import rs.lib.mp.event.Signal;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.TimeUtils;

public final class WeatherCache {
    /**
     * Captured at construction, falling back to the main thread when there is no current thread
     * controller. reset, isExpired, setOvercast and copyFrom fail their assertion when called from
     * another thread.
     */
    private final ThreadController ownerThread;

    private boolean enabled;
    private final Signal<WeatherCache> listeners = new Signal<>();

    public final MomentWeatherData cache = new MomentWeatherData();

    public long observedTime;

    /**
     * 900000 ms is 15 minutes; reset and readJson fall back to this default.
     */
    private long expirationAgeMs = 900000L;

    public WeatherCache() {
        ThreadController currentThread = Threads.current();
        this.ownerThread = currentThread == null ? Threads.main() : currentThread;
        this.cache.clear();
    }

    private final void fillJson(Map<String, JsonElement> map) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        this.cache.writeJson(linkedHashMap);
        map.put("weather", new JsonObject(linkedHashMap));
        JsonHelper.putString(map, "gmtObserved", TimeUtils.formatIso(this.observedTime));
        JsonHelper.putLong(map, "expirationAgeMs", this.expirationAgeMs);
    }

    /**
     * Sets enabled before dispatching, so listeners read enabled as true. There is no owner-thread
     * check here.
     */
    public final void invalidate() {
        this.enabled = true;
        this.listeners.dispatch(this);
    }

    /**
     * Clears the timestamp, the age and the data, then invalidates so listeners see the emptied
     * cache.
     */
    public final void reset() {
        this.ownerThread.assertThread();
        this.observedTime = 0L;
        setExpirationAgeMs(900000L);
        this.cache.clear();
        invalidate();
    }

    public final Signal<WeatherCache> getListeners() {
        return this.listeners;
    }

    /**
     * An unset observation time counts as expired. Otherwise, with an observation at T and the
     * default age, the cache is fresh through T+900000 and expired from T+900001.
     */
    public final boolean isExpired() {
        this.ownerThread.assertThread();
        boolean H = TimeUtils.isUnset(this.observedTime);
        if (H) {
            return true;
        }
        return TimeUtils.now() > this.observedTime + this.expirationAgeMs;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    /**
     * A missing "expirationAgeMs" falls back to 900000. This method neither asserts the owner
     * thread nor notifies listeners.
     */
    public final void readJson(JsonObject json) {
        this.cache.readJson(JsonHelper.getJsonObject(json, "weather"));
        this.observedTime = TimeUtils.parseIso(JsonHelper.getString(json, "gmtObserved"));
        setExpirationAgeMs(JsonHelper.getLong(json, "expirationAgeMs", 900000L));
    }

    /**
     * Resets all conditions first, then sets either overcast clouds with rain or, for false, no
     * thunderstorm and precipitation mode "no". Both branches stamp observedTime with now, so the
     * result stays fresh for the expiration age.
     */
    public final void setOvercast(boolean z10) {
        this.ownerThread.assertThread();
        WeatherConditions weatherConditions = this.cache.conditions;
        weatherConditions.reset();
        if (z10) {
            weatherConditions.clouds.setStringValue("overcast");
            Precipitation precipitation = weatherConditions.precipitation;
            precipitation.reset();
            precipitation.error = null;
            precipitation.mode = "rain";
            precipitation.intensity = null;
        } else {
            weatherConditions.thunderstorm.setHave(false);
            Precipitation precipitation2 = weatherConditions.precipitation;
            precipitation2.reset();
            precipitation2.error = null;
            precipitation2.mode = "no";
            precipitation2.intensity = null;
        }
        this.observedTime = TimeUtils.now();
    }

    /**
     * Copies the time, the age and the weather data, but not enabled or listeners.
     */
    public final void copyFrom(WeatherCache weatherCache) {
        this.ownerThread.assertThread();
        this.observedTime = weatherCache.observedTime;
        setExpirationAgeMs(weatherCache.expirationAgeMs);
        this.cache.assign(weatherCache.cache);
    }

    public final void setExpirationAgeMs(long j10) {
        if (this.expirationAgeMs == j10) {
            return;
        }
        this.expirationAgeMs = j10;
    }

    public final void setEnabled(boolean z10) {
        this.enabled = z10;
    }

    public final JsonObject toJson() {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        fillJson(linkedHashMap);
        return new JsonObject(linkedHashMap);
    }
}
