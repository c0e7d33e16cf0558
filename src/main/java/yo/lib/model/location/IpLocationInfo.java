/*
 * Holds one location id and moves it under the "locationId" key to and from JSON. Both org.json
 * objects and kotlinx JsonObject or element maps are supported. When main-thread protection is on,
 * each read, write and set first asks the mp thread controller to check the current thread.
 */
package yo.lib.model.location;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.json.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.Threads;
import rs.lib.mp.json.JsonHelper;

public final class IpLocationInfo {
    private boolean isMainThreadProtectionEnabled;

    /**
     * Does nothing while protection is off, which is the state of a new instance.
     */
    private final void assertThread() {
        if (!this.isMainThreadProtectionEnabled) {
            return;
        }
        Threads.getMpThreadController().assertThread();
    }

    public final String getLocationId() {
        return locationId;
    }

    public final boolean isMainThreadProtectionEnabled() {
        return isMainThreadProtectionEnabled;
    }

    /**
     * A null object returns false and leaves the id unchanged; otherwise the id is replaced by the
     * key's value.
     */
    public final boolean readJson(JSONObject json) {
        boolean hasJson;
        assertThread();
        if (json != null) {
            hasJson = true;
        } else {
            hasJson = false;
        }
        if (!hasJson) {
            return false;
        }
        setLocationId(JsonUtil.getString(json, "locationId"));
        return true;
    }

    public final void setLocationId(String locationId) {
        // The id is stored before the thread check runs.
        this.locationId = locationId;
        assertThread();
    }

    public final void setMainThreadProtectionEnabled(boolean isMainThreadProtectionEnabled) {
        this.isMainThreadProtectionEnabled = isMainThreadProtectionEnabled;
    }

    public final void writeJson(JSONObject json) {
        assertThread();
        JsonUtil.putString(json, "locationId", this.locationId);
    }

    private String locationId;

    /**
     * Same contract as the org.json overload, read through JsonHelper.
     */
    public final boolean readJson(JsonObject kson) {
        boolean hasJson;
        assertThread();
        if (kson != null) {
            hasJson = true;
        } else {
            hasJson = false;
        }
        if (!hasJson) {
            return false;
        }
        setLocationId(JsonHelper.getString(kson, "locationId"));
        return true;
    }

    public final void writeJson(Map<String, JsonElement> parent) {
        assertThread();
        JsonHelper.putString(parent, "locationId", this.locationId);
    }
}
