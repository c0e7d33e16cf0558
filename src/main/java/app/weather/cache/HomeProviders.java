/*
 * Holds a home's first-home id plus the provider id chosen for each request kind ("current" and
 * "forecast"), restored from and written back to JSON under the keys "firstHomeId",
 * "currentProviderId" and "forecastProviderId". The factory builds an instance from JSON, then
 * loadProviders fills the map. Later changes go through setProviderId, which calls the owning
 * WeatherManager's markDirty only when a value actually changes. Request kinds are checked against
 * WeatherRequest.requestIds on both get and set.
 */
package app.weather.cache;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.json.JsonHelper;

public final class HomeProviders {
    public static final HomeProvidersFactory factory = new HomeProvidersFactory(null);
    private final String firstHomeId;
    private final HashMap<String, String> providerIds = new HashMap<>();
    private final WeatherManager host;

    public static final class HomeProvidersFactory {
        private HomeProvidersFactory() {
        }

        /**
         * Returns null instead of throwing when the object is null or "firstHomeId" is missing, so
         * callers must handle a null result. When the id is missing, the whole JSON is attached as
         * the "json" report parameter before the error is reported.
         */
        public final HomeProviders create(WeatherManager weatherManager, JsonObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            String firstHomeId = JsonHelper.getString(jsonObject, "firstHomeId");
            if (firstHomeId == null) {
                ErrorReporter.instance.setParam("json", JsonHelper.toPrettyString(jsonObject));
                ErrorReporter.instance.report(new IllegalStateException("firstHomeId missing"));
                return null;
            }
            HomeProviders homeProviders = new HomeProviders(weatherManager, firstHomeId);
            HomeProviders.restoreFrom(homeProviders, jsonObject);
            return homeProviders;
        }

        public HomeProvidersFactory(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Throws when firstHomeId is null, so every instance built here has one. The host is the
     * object told through markDirty when a provider id changes.
     */
    public HomeProviders(WeatherManager weatherManager, String firstHomeId) {
        this.host = weatherManager;
        if (firstHomeId == null) {
            throw new IllegalStateException("firstHomeId is null".toString());
        }
        this.firstHomeId = firstHomeId;
    }

    public static final void restoreFrom(HomeProviders homeProviders, JsonObject jsonObject) {
        homeProviders.loadProviders(jsonObject);
    }

    private final void notifyHost() {
        this.host.markDirty();
    }

    /**
     * A missing key is stored as a null entry, and getProviderId then returns null for that kind.
     */
    private final void loadProviders(JsonObject jsonObject) {
        this.providerIds.put("current", JsonHelper.getString(jsonObject, "currentProviderId"));
        this.providerIds.put("forecast", JsonHelper.getString(jsonObject, "forecastProviderId"));
    }

    public final String getFirstHomeId() {
        return this.firstHomeId;
    }

    public final String getProviderId(String requestId) {
        if (WeatherRequest.requestIds.contains(requestId)) {
            return this.providerIds.get(requestId);
        }
        throw new IllegalStateException(("Unexpected requestId=" + requestId).toString());
    }

    /**
     * The unknown-id check comes first, so an unknown id throws before the map is touched. The
     * null-aware equality check makes a repeated set, including null to null, a no-op with no
     * markDirty call.
     */
    public final void setProviderId(String requestId, String providerId) {
        if (!WeatherRequest.requestIds.contains(requestId)) {
            throw new IllegalStateException(("Unexpected requestId=" + requestId).toString());
        }
        if (Intrinsics.areEqual(getProviderId(requestId), providerId)) {
            return;
        }
        this.providerIds.put(requestId, providerId);
        notifyHost();
    }

    /**
     * Writes the same keys that create and loadProviders read, so this output can be fed back to
     * the factory.
     */
    public final void writeJson(Map<String, JsonElement> map) {
        if (this.firstHomeId == null) {
            throw new IllegalStateException("myFirstHomeId is null".toString());
        }
        JsonHelper.putString(map, "firstHomeId", this.firstHomeId);
        JsonHelper.putString(map, "currentProviderId", this.providerIds.get("current"));
        JsonHelper.putString(map, "forecastProviderId", this.providerIds.get("forecast"));
    }
}
