/*
 * Maps a location id to the landscape id it should show, falling back to "com.yowindow.village",
 * and owns the random-landscape controller whose state is kept in the options JSON.
 * resolveLandscapeId picks a concrete or abstract id from the city's info and the geo-location
 * info. resolveRandomLandscape then turns "#random" into the controller's current pick, and
 * resolveLandscapeForLocation chains the two. Saving is lazy: markPendingChange sets a flag, and
 * applyPendingChanges writes the controller's JSON under "locationManager"/"random" only when that
 * flag was set.
 */
package yo.host;

import common.core.RuntimeFlags;
import core.lib.RsSystemContext;
import app.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import yo.host.core.AppConfig;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public final class LandscapeResolver {
    /**
     * The controller receives this resolver at construction; its state is read by
     * loadRandomOptions and written by saveRandomOptions.
     */
    private final RandomLandscapeController randomLocations = new RandomLandscapeController(this);
    /**
     * Set by markPendingChange and cleared by applyPendingChanges, so several marks in a row lead
     * to one save.
     */
    private boolean pendingChange;

    public final void applyPendingChanges() {
        if (!this.pendingChange) {
            return;
        }
        // Cleared before saving, so a second call without a new mark does nothing.
        this.pendingChange = false;
        saveRandomOptions();
    }

    /**
     * The result is never null: missing city info, a missing landscape, or "#global" without a
     * usable geo landscape all end in the village id.
     */
    public final String resolveLandscapeId(String locationId) {
        RsSystemContext.geti().getMainThreadController().checkThread();
        App app = App.geti();
        AppConfig model = app.getModel();
        LocationManager locationManager = model.getLocationManager();
        String cityId = locationManager.resolveCityId(locationId);
        LocationInfo locationInfo = LocationInfoCollection.Companion.geti().getOrNull(cityId);
        // With no info for the resolved city, the village id is returned without consulting
        // geo-location.
        if (locationInfo == null) {
            return "com.yowindow.village";
        }
        String landscapeId = locationInfo.findLandscapeId();
        String geoLandscapeId = locationManager.getGeoLocationInfo().getLandscape();
        // Only the exact "#home" id counts as geo home, and only while geo-location is enabled.
        boolean isGeoHome = "#home".equals(locationId) && locationManager.isGeoLocationEnabled();
        boolean isGlobalLandscape = "#global".equals(landscapeId);
        // "#global" becomes the geo-location landscape when geo-location is on and that landscape
        // exists; otherwise it becomes the village id.
        if (isGlobalLandscape) {
            if (locationManager.isGeoLocationEnabled() && geoLandscapeId != null) {
                landscapeId = geoLandscapeId;
            } else {
                landscapeId = "com.yowindow.village";
            }
        }
        if (isGeoHome) {
            // With this flag a geo home ignores the city's own landscape: a city landscape plus a
            // null geo landscape still yields the village id.
            if (RuntimeFlags.preferGeoLandscape) {
                if (geoLandscapeId != null) {
                    return geoLandscapeId;
                }
                return "com.yowindow.village";
            }
            // the geo-location landscape only replaces a missing or global landscape
            if (landscapeId == null || isGlobalLandscape) {
                if (geoLandscapeId != null) {
                    landscapeId = geoLandscapeId;
                }
            }
        }
        // Example: a non-home location whose city info names no landscape reaches here with null
        // and gets the village id.
        if (landscapeId != null) {
            return landscapeId;
        }
        return "com.yowindow.village";
    }

    public final RandomLandscapeController getRandomLocations() {
        return this.randomLocations;
    }

    public final void markPendingChange() {
        this.pendingChange = true;
    }

    private final void applyRandomOptions() {
        Options options = Options.getWrite();
        // Both levels are created when missing; a null result at either level throws
        // NullPointerException before the controller writes anything.
        JSONObject locationManagerJson = JsonUtil.getOrCreateObject(options.getJson(), "locationManager", true);
        if (locationManagerJson != null) {
            JSONObject randomJson = JsonUtil.getOrCreateObject(locationManagerJson, "random", true);
            if (randomJson != null) {
                getRandomLocations().writeJson(randomJson);
            } else {
                throw new NullPointerException();
            }
        } else {
            throw new NullPointerException();
        }
    }

    public final void loadRandomOptions() throws JSONException {
        Options options = Options.getRead();
        // Reads through the read-side options; the controller gets whatever object this nested
        // lookup yields for "locationManager" then "random".
        JSONObject randomJson = JsonUtil.getObject(JsonUtil.getObject(options.getJson(), "locationManager"), "random");
        getRandomLocations().readJson(randomJson);
    }

    private final void saveRandomOptions() {
        applyRandomOptions();
        // Invalidation comes after the write so that it covers the new "random" object.
        Options.getWrite().invalidate();
    }

    public final String resolveRandomLandscape(String abstractLandscapeId) {
        RsSystemContext.geti().getMainThreadController().checkThread();
        // Only the exact "#random" id is replaced; every other id passes through unchanged.
        if ("#random".equals(abstractLandscapeId)) {
            return getRandomLocations().getLandscapeId();
        }
        return abstractLandscapeId;
    }

    public final String resolveLandscapeForLocation(String locationId) {
        RsSystemContext.geti().getMainThreadController().checkThread();
        // The order matters: the location's landscape is found first, and only then is a "#random"
        // result replaced by the controller's pick.
        return resolveRandomLandscape(resolveLandscapeId(locationId));
    }

    public final String resolveNullableLandscape(String landscapeId) {
        RsSystemContext.geti().getMainThreadController().checkThread();
        // Null stays null here, unlike resolveLandscapeId, which always falls back to the village
        // id.
        if (landscapeId == null) {
            return null;
        }
        return resolveRandomLandscape(landscapeId);
    }

    public final void refreshRandomLocations() {
        RsSystemContext.geti().getMainThreadController().checkThread();
        getRandomLocations().refresh();
    }

    /** The landscape that the location (or its city) names, null when it names none. */
    public final String findLandscapeIdForLocationId(String locationId) {
        LocationManager locationManager = App.geti().getModel().getLocationManager();
        LocationInfo info = LocationInfoCollection.Companion.geti().getOrNull(locationManager.resolveCityId(locationId));
        return info == null ? null : info.findLandscapeId();
    }
}
