/*
 * Holds one weather type string under the "type" JSON key; it starts marked not provided and reset
 * clears the type to null.
 */
package app.weather.model;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.yo.data.YoDataEntity;

import rs.lib.mp.json.JsonHelper;

public final class WeatherTypeValue extends YoDataEntity {
    public String type;

    public WeatherTypeValue() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.type = null;
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putString(map, "type", this.type);
    }

    @Override
    public void load(JsonObject mpJson) {
        super.load(mpJson);
        // A null object clears the type instead of leaving the old one.
        this.type = mpJson != null ? JsonHelper.getString(mpJson, "type") : null;
    }

    public final void copyFrom(WeatherTypeValue p) {
        super.copyFrom(p);
        this.type = p.type;
    }

    @Override
    public String toString() {
        // Prints e.g. "type=fog", or "type=null" when unset.
        return "type=" + this.type;
    }
}
