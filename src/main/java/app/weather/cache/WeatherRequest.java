/*
 * Describes one weather server request: a qualified location id, the request kind ("current" or
 * "forecast"), provider and station choices, cache flags and extra query params, which
 * WeatherDownloadTask turns into a URL. Construction must happen on the main thread and rejects
 * unresolved or empty locations.
 */
package app.weather.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import app.weather.ids.LocationIds;

import rs.lib.mp.MapFormatter;
import rs.lib.mp.Threads;

public final class WeatherRequest {
    /**
     * The allowed request kinds; HomeProviders checks request ids against this list.
     */
    public static final List<String> requestIds = new ArrayList<>(kotlin.collections.CollectionsKt.listOf(new String[]{"current", "forecast"}));
    public boolean background;
    private boolean forceUpdate;
    private boolean ignoreServerCache;

    private String locationId;

    public long maxAgeMs;

    private String requestId;
    private String providerId;
    private String selectedProviderId;

    private String stationId;
    private boolean useCache;
    public Map<String, String> params;
    public String citem = null;
    public boolean manual = false;

    /**
     * Qualifies the location first, so "123" becomes "gn:123". "#home" must already be replaced by
     * a real id. An id that is empty after its prefix, like "gn:", throws, and an empty locationId
     * throws inside qualifyId. useCache starts true, and selectedProviderId and stationId start as
     * null.
     */
    public WeatherRequest(String locationId, String requestId, String providerId) {
        this.locationId = locationId;
        this.requestId = requestId;
        this.providerId = providerId;
        this.useCache = true;
        Threads.main().assertThread();
        this.locationId = LocationIds.qualifyId(this.locationId);
        if (Intrinsics.areEqual(this.locationId, "#home")) {
            throw new IllegalArgumentException("locationId must be resolved".toString());
        }
        if (Intrinsics.areEqual(LocationIds.stripPrefix(this.locationId), "")) {
            throw new IllegalArgumentException("locationId is an empty string".toString());
        }
        setSelectedProviderId(null);
        this.stationId = null;
        this.params = new HashMap();
    }

    public final boolean getUseCache() {
        return this.useCache;
    }

    public final boolean getForceUpdate() {
        return this.forceUpdate;
    }

    public final boolean getIgnoreServerCache() {
        return this.ignoreServerCache;
    }

    public final String getLocationId() {
        return this.locationId;
    }

    public final String getProviderId() {
        return this.providerId;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final String getSelectedProviderId() {
        return this.selectedProviderId;
    }

    public final String getStationId() {
        return this.stationId;
    }

    public final void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public final void setIgnoreServerCache(boolean ignoreServerCache) {
        this.ignoreServerCache = ignoreServerCache;
    }

    public final void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    /**
     * Null clears the choice and an empty string throws, so a stored value is either null or
     * non-empty.
     */
    public final void setSelectedProviderId(String selectedProviderId) {
        if (!Intrinsics.areEqual(selectedProviderId, "")) {
            this.selectedProviderId = selectedProviderId;
        } else {
            throw new IllegalStateException("WeatherRequest.selectedProviderId.set(), providerId is empty string");
        }
    }

    public final void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * Starts with "location/request/provider", for example "gn:123/current/null" when no provider
     * id is set. It then adds the station, ignoreServerCache when true, and the formatted params
     * when they are non-empty.
     */
    @Override
    public String toString() {
        String text = this.locationId + "/" + this.requestId;
        text = text + "/" + this.providerId;
        if (this.stationId != null) {
            text = text + ", stationId=" + this.stationId;
        }
        if (this.ignoreServerCache) {
            text = text + ", ignoreServerCache=" + this.ignoreServerCache;
        }
        String paramsText = MapFormatter.format(this.params);
        if (paramsText != null && !Intrinsics.areEqual("", paramsText)) {
            return text + "\nparams...\n" + paramsText;
        }
        return text;
    }
}
