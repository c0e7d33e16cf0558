/*
 * Carries a snow level that is NaN until set, stored under the "level" JSON key. Precipitation
 * nests one and writes it only when it is provided and not NaN.
 */
package app.weather.model;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.yo.data.YoDataEntity;

import rs.lib.mp.json.JsonHelper;

public final class SnowLevel extends YoDataEntity {
    public float level = Float.NaN;

    @Override
    public void reset() {
        super.reset();
        this.level = Float.NaN;
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putDouble(map, "level", this.level);
    }

    @Override
    public void load(JsonObject mpJson) {
        super.load(mpJson);
        this.level = JsonHelper.getFloat(mpJson, "level");
    }

    public final void copyFrom(SnowLevel p) {
        super.copyFrom(p);
        this.level = p.level;
    }

    @Override
    public String toString() {
        // An unset level prints as "level= NaN".
        return "level= " + this.level;
    }
}
