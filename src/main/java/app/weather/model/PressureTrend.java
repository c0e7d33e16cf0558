/*
 * Extends a pressure value with a trend and a sea-level value, both NaN when unknown, kept under
 * the "trend" and "valueSea" JSON keys.
 */
package app.weather.model;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.yo.data.FloatDataEntity;

import rs.lib.mp.json.JsonHelper;

public final class PressureTrend extends FloatDataEntity {
    private float valueSea = Float.NaN;
    public float trend = Float.NaN;

    @Override
    public void reset() {
        super.reset();
        this.trend = Float.NaN;
        this.valueSea = Float.NaN;
    }


    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putDouble(map, "trend", this.trend);
        JsonHelper.putDouble(map, "valueSea", this.valueSea);
    }
    @Override
    public void load(JsonObject mpJson) {
        super.load(mpJson);
        this.trend = JsonHelper.getFloat(mpJson, "trend");
        this.valueSea = JsonHelper.getFloat(mpJson, "valueSea");
    }



    public final float getValueSea() {
        return this.valueSea;
    }

    /**
     * Both extra fields are copied as they are, so a NaN in the source overwrites a known value
     * here, unlike the merge in Precipitation.
     */
    public final void copyFrom(PressureTrend p) {
        super.copyFromFloat(p);
        this.trend = p.trend;
        this.valueSea = p.valueSea;
    }

    @Override
    public String toString() {
        // The output ends like ", trend  0.5, valueSea=1013.0".
        return super.toString() + ", trend  " + this.trend + ", valueSea=" + this.valueSea;
    }
}
