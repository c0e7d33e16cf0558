/*
 * Holds one geographic location's coordinates, altitude, accuracy, location id and its timestamp,
 * landscape, season and per-request provider ids, and batches changes into a pending
 * LocationInfoDelta. Each setter skips unchanged values; otherwise it stores the value and creates
 * the delta through requestDelta, and the string setters also set its all flag. apply then hands
 * the delta to onChange listeners and clears it. read copies another instance and applies at once,
 * while readJson and writeJson move the fields from and to JSON objects. When
 * mainThreadProtectionEnabled is set, most accessors check the calling thread first.
 */
package yo.lib.model.location.geo;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.core.AppLog;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Threads;
import rs.lib.mp.time.TimeUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventMessage;
import rs.lib.mp.json.JsonHelper;

import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.location.LocationManager;

public final class GeoLocationInfo {
    /**
     * Unset numeric fields hold NaN, which writeJson treats as absent.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private String locationId;
    /**
     * Refreshed to the current time whenever locationId changes, and otherwise set only from JSON.
     */
    private long locationIdTimestamp;

    private String landscape;

    /**
     * Provider ids for the request ids "current" and "forecast"; empty strings are stored as null.
     */
    private String _currentProviderId;
    private String _forecastProviderId;
    private String seasonId;

    /**
     * When true, assertThread delegates to the thread controller. This flag's own accessors and
     * the onChange accessors never check.
     */
    private boolean mainThreadProtectionEnabled;

    /**
     * Pending changes since the last apply; null means nothing changed. Transient, like the
     * dispatcher, so neither belongs to serialized state.
     */
    private transient LocationInfoDelta myDelta;
    private transient EventDispatcher<Event> onChange = new EventDispatcher<>();

    /**
     * The double fields take Float.NaN, which widens to Double.NaN, so all four numbers start as
     * NaN.
     */
    public GeoLocationInfo() {
        this.latitude = Float.NaN;
        this.longitude = Float.NaN;
        this.altitude = Float.NaN;
        this.accuracy = Float.NaN;
    }

    private final void assertThread() {
        if (!this.mainThreadProtectionEnabled) {
            return;
        }
        Threads.getThreadController().assertThread();
    }

    /**
     * Clears the delta before dispatching, so a setter called by a listener during dispatch opens
     * a fresh delta instead of changing the one being delivered. With no pending delta nothing is
     * sent.
     */
    public final void apply() {
        assertThread();
        LocationInfoDelta myDelta = this.myDelta;
        if (myDelta != null) {
            EventMessage message = new EventMessage(Event.Companion.getChange(), myDelta);
            this.myDelta = null;
            this.onChange.dispatch(message);
        }
    }

    public final float getAccuracy() {
        assertThread();
        return this.accuracy;
    }

    public final double getAltitude() {
        assertThread();
        return this.altitude;
    }

    public final String getLandscape() {
        assertThread();
        return this.landscape;
    }

    public final double getLatitude() {
        assertThread();
        return this.latitude;
    }

    public final String getLocationId() {
        assertThread();
        return this.locationId;
    }

    public final long getLocationIdTimestamp() {
        assertThread();
        return this.locationIdTimestamp;
    }

    public final double getLongitude() {
        assertThread();
        return this.longitude;
    }

    public final boolean getMainThreadProtectionEnabled() {
        return this.mainThreadProtectionEnabled;
    }

    public final EventDispatcher<Event> getOnChange() {
        return this.onChange;
    }

    /**
     * Any request id other than the two known ones yields null.
     */
    public final String getProviderId(String requestId) {
        assertThread();
        if (Intrinsics.areEqual("current", requestId)) {
            return this._currentProviderId;
        }
        if (Intrinsics.areEqual("forecast", requestId)) {
            return this._forecastProviderId;
        }
        return null;
    }

    public final String getSeasonId() {
        assertThread();
        return this.seasonId;
    }

    /**
     * Copies through the setters, so only differing fields mark the delta, then applies at once.
     * The source's locationIdTimestamp is not copied; a changed id gets the current time instead.
     */
    public final void read(GeoLocationInfo geoLocationInfo) {
        assertThread();
        setLocationId(geoLocationInfo.getLocationId());
        setCoordinates(geoLocationInfo.getLatitude(), geoLocationInfo.getLongitude());
        setAltitude(geoLocationInfo.getAltitude());
        setAccuracy(geoLocationInfo.getAccuracy());
        setLandscape(geoLocationInfo.getLandscape());
        setProviderId("current", geoLocationInfo._currentProviderId);
        setProviderId("forecast", geoLocationInfo._forecastProviderId);
        setSeasonId(geoLocationInfo.getSeasonId());
        apply();
    }

    /**
     * Returns false only for a null main object. The delta is left pending, so the caller must
     * call apply for listeners to hear of the changes.
     */
    public final boolean readJson(JsonObject jsonObject, JsonObject locationJson) {
        assertThread();
        if (jsonObject == null) {
            return false;
        }
        setLandscape(JsonHelper.getString(jsonObject, "landscape"));
        // Provider ids are assigned directly rather than through setProviderId, so they neither
        // mark the delta nor trigger the empty-string error report; empty values are nulled just
        // below.
        this._currentProviderId = JsonHelper.getString(jsonObject, "currentProviderId");
        this._forecastProviderId = JsonHelper.getString(jsonObject, "forecastProviderId");
        if (Intrinsics.areEqual("", this._currentProviderId)) {
            this._currentProviderId = null;
        }
        if (Intrinsics.areEqual("", this._forecastProviderId)) {
            this._forecastProviderId = null;
        }
        // Coordinates and the rest may come from a separate object; fall back to the main one
        if (locationJson == null) {
            locationJson = jsonObject;
        }
        double latitude = JsonHelper.getDouble(locationJson, "latitude");
        double longitude = JsonHelper.getDouble(locationJson, "longitude");
        // Coordinates, id and timestamp are taken only when both coordinates are numbers;
        // otherwise the previous values stay.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            setCoordinates(latitude, longitude);
            setLocationId(JsonHelper.getString(locationJson, "locationId"));
            // Runs after setLocationId, so the parsed timestamp replaces the current time that
            // setLocationId just recorded.
            setLocationIdTimestamp(TimeUtils.parseTimestamp(JsonHelper.getString(locationJson, "locationIdTimestamp")));
        }
        setAltitude(JsonHelper.getDouble(locationJson, "altitude"));
        setAccuracy(JsonHelper.getFloat(locationJson, "accuracy"));
        setSeasonId(JsonHelper.getString(locationJson, "seasonId"));
        return true;
    }

    /**
     * Creates the delta lazily and returns the same instance until apply clears it; string setters
     * set its all flag on the returned object.
     */
    public final LocationInfoDelta requestDelta() {
        assertThread();
        LocationInfoDelta myDelta = this.myDelta;
        if (myDelta == null) {
            myDelta = new LocationInfoDelta();
            this.myDelta = myDelta;
        }
        return myDelta;
    }

    public final void setAccuracy(float accuracy) {
        assertThread();
        // Comparison with == treats NaN as unequal to itself, so setting NaN when the field
        // already holds NaN still creates a delta.
        if (this.accuracy == accuracy) {
            return;
        }
        this.accuracy = accuracy;
        // Numeric changes create the delta without setting its all flag, unlike the string
        // setters.
        requestDelta();
    }

    public final void setAltitude(double altitude) {
        assertThread();
        if (this.altitude == altitude) {
            return;
        }
        this.altitude = altitude;
        requestDelta();
    }

    public final void setCoordinates(double latitude, double longitude) {
        assertThread();
        AppLog.debug("GeoLocationInfo.setCoordinates(), lat=" + latitude + ", lon=" + longitude);
        // Both values must match to skip; a change to either one stores both and marks the delta.
        if (getLatitude() == latitude && getLongitude() == longitude) {
            return;
        }
        this.latitude = latitude;
        this.longitude = longitude;
        requestDelta();
    }

    public final void setLandscape(String landscape) {
        assertThread();
        if (Intrinsics.areEqual(this.landscape, landscape)) {
            return;
        }
        this.landscape = landscape;
        requestDelta().all = true;
    }

    public final void setLocationId(String locationId) {
        assertThread();
        if (Intrinsics.areEqual(this.locationId, locationId)) {
            return;
        }
        this.locationId = locationId;
        // Stamps the current time before marking the delta; setting the same id again keeps the
        // old timestamp.
        setLocationIdTimestamp(TimeUtils.getCurrentTimestamp());
        requestDelta().all = true;
    }

    private final void setLocationIdTimestamp(long locationIdTimestamp) {
        assertThread();
        this.locationIdTimestamp = locationIdTimestamp;
    }

    public final void setMainThreadProtectionEnabled(boolean mainThreadProtectionEnabled) {
        this.mainThreadProtectionEnabled = mainThreadProtectionEnabled;
    }

    public final void setOnChange(EventDispatcher<Event> eventDispatcher) {
        this.onChange = eventDispatcher;
    }

    public final void setProviderId(String requestId, String providerId) {
        assertThread();
        // An empty provider id is reported to the error reporter, with the request id as a custom
        // key, and then treated as null.
        if (Intrinsics.areEqual("", providerId)) {
            ErrorReporter.instance.setCustomKey("requestId", requestId);
            ErrorReporter.instance.logException(new IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"));
            providerId = null;
        }
        // Checked before the request id is validated. An unknown request id with a null provider
        // id matches getProviderId's null and returns quietly, while a non-null one reaches the
        // throw below.
        if (Intrinsics.areEqual(getProviderId(requestId), providerId)) {
            return;
        }
        // Each hash test is paired with an equals check, so only the exact strings "current" and
        // "forecast" get stored.
        int hashCode = requestId.hashCode();
        if (hashCode != 466733563) {
            if (hashCode != 1126940025 || !requestId.equals("current")) {
                throw new IllegalStateException("Unexpected providerId=" + providerId);
            }
            this._currentProviderId = providerId;
            requestDelta().all = true;
        } else if (requestId.equals("forecast")) {
            this._forecastProviderId = providerId;
            requestDelta().all = true;
        } else {
            throw new IllegalStateException("Unexpected providerId=" + providerId);
        }
    }

    public final void setSeasonId(String seasonId) {
        assertThread();
        if (Intrinsics.areEqual(this.seasonId, seasonId)) {
            return;
        }
        this.seasonId = seasonId;
        requestDelta().all = true;
    }

    @Override
    public String toString() {
        assertThread();
        return "locatoinId=" + getLocationId() + " latitude=" + getLatitude() + "\nlongitude=" + getLongitude() + "\naltitude=" + getAltitude() + "\naccuracy=" + getAccuracy() + "\nlandscape=" + getLandscape() + "\ncurrentProviderId=" + this._currentProviderId + "\nforecastProviderId=" + this._forecastProviderId + "\nseasonId=" + getSeasonId();
    }

    /**
     * Coordinates are written only as a pair and only when both are numbers; altitude and accuracy
     * are skipped when NaN. The string fields and the formatted timestamp are put every time.
     */
    public final void writeJson(Map<String, JsonElement> parent) {
        assertThread();
        if (!Double.isNaN(getLatitude()) && !Double.isNaN(getLongitude())) {
            JsonHelper.putString(parent, "latitude", LocationManager.Companion.formatEarthCoordinateOrNull(getLatitude()));
            JsonHelper.putString(parent, "longitude", LocationManager.Companion.formatEarthCoordinateOrNull(getLongitude()));
        }
        if (!Double.isNaN(getAltitude())) {
            JsonHelper.putString(parent, "altitude", LocationManager.Companion.formatEarthCoordinateOrNull(getAltitude()));
        }
        if (!Float.isNaN(getAccuracy())) {
            JsonHelper.putString(parent, "accuracy", LocationManager.Companion.formatEarthCoordinateOrNull(getAccuracy()));
        }
        JsonHelper.putString(parent, "locationId", getLocationId());
        JsonHelper.putString(parent, "locationIdTimestamp", TimeUtils.formatTimestamp(getLocationIdTimestamp()));
        JsonHelper.putString(parent, "landscape", getLandscape());
        JsonHelper.putString(parent, "currentProviderId", this._currentProviderId);
        JsonHelper.putString(parent, "forecastProviderId", this._forecastProviderId);
        JsonHelper.putString(parent, "seasonId", getSeasonId());
    }
}
