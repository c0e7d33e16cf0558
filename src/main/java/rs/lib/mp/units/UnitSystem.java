/*
 * Keeps one unit id per aspect in a map. The constructor fills it, setUnit() and loadFromJson()
 * change it, and getUnit() reads it each time MeasureFormatter formats a value. toJson() writes
 * the same map out as string entries, in the shape loadFromJson() reads.
 */
package rs.lib.mp.units;

import java.util.HashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;

/**
 * The unit that a system shows for each aspect ("temperature", "wind_speed", "pressure",
 * "distance"), and whether pressure is shown at sea level.
 */
public class UnitSystem {
    public final String id;
    private final Map<String, String> units = new HashMap<>();
    /** "sea" shows pressure reduced to sea level, "station" as measured. */
    public String pressureLevel = "sea";
    public boolean omitDegreeSign = false;

    public UnitSystem(String id, String temperature, String windSpeed, String pressure, String distance) {
        this.id = id;
        units.put("temperature", temperature);
        units.put("wind_speed", windSpeed);
        units.put("pressure", pressure);
        units.put("distance", distance);
    }

    public String getUnit(String aspect) {
        // An aspect that was never put gives null.
        return units.get(aspect);
    }

    public void setUnit(String aspect, String unit) {
        units.put(aspect, unit);
    }

    /** Takes the units of a custom system, {"temperature": "f", …}. */
    public void loadFromJson(JsonObject json) {
        // Merges into the map: aspects missing from the JSON keep their units, keys other than the
        // four aspects are stored as well, and entries where JsonHelper.getString() gives null are
        // skipped.
        for (String aspect : json.keySet()) {
            String unit = JsonHelper.getString(json, aspect);
            if (unit != null) units.put(aspect, unit);
        }
    }

    /** Makes the loaded units the ones in use; they are read on every format. */
    public void apply() {
    }

    public void toJson(Map<String, JsonElement> map) {
        // The map is a HashMap, so the entries come out in no fixed order.
        for (Map.Entry<String, String> e : units.entrySet()) JsonHelper.putString(map, e.getKey(), e.getValue());
    }
}
