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
     * The only valid request ids; HomeProviders checks against this list.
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

    public WeatherRequest(String str, String str2, String str3) {
        this.locationId = str;
        this.requestId = str2;
        this.providerId = str3;
        this.useCache = true;
        // Requests must be built on the main thread.
        Threads.main().assertThread();
        // The id is qualified first, so "123" becomes "gn:123" before the checks below run.
        this.locationId = LocationIds.qualifyId(this.locationId);
        // "#home" must be resolved to a real location before a request is made.
        if (Intrinsics.areEqual(this.locationId, "#home")) {
            throw new IllegalArgumentException("locationId must be resolved".toString());
        }
        // A bare prefix such as "gn:" is rejected because nothing follows the colon.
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

    public final void setForceUpdate(boolean z10) {
        this.forceUpdate = z10;
    }

    public final void setIgnoreServerCache(boolean z10) {
        this.ignoreServerCache = z10;
    }

    public final void setProviderId(String str) {
        this.providerId = str;
    }

    public final void setSelectedProviderId(String str) {
        // null clears the selected provider, but an empty string always throws.
        if (!Intrinsics.areEqual(str, "")) {
            this.selectedProviderId = str;
        } else {
            throw new IllegalStateException("WeatherRequest.selectedProviderId.set(), providerId is empty string");
        }
    }

    public final void setStationId(String str) {
        this.stationId = str;
    }

    @Override
    public String toString() {
        String str = this.locationId + "/" + this.requestId;
        String str2 = str + "/" + this.providerId;
        if (this.stationId != null) {
            str2 = str2 + ", stationId=" + this.stationId;
        }
        if (this.ignoreServerCache) {
            str2 = str2 + ", ignoreServerCache=" + this.ignoreServerCache;
        }
        String a10 = MapFormatter.format(this.params);
        if (a10 != null && !Intrinsics.areEqual("", a10)) {
            return str2 + "\nparams...\n" + a10;
        }
        return str2;
    }
}
