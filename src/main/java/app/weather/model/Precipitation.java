/*
 * Describes precipitation: a mode string, probability, intensity, rate, daily total and a nested
 * snow level, with JSON round-tripping through fill and load. The mode drives the predicates,
 * where "rain", "snow" and "hail" count as precipitating. copyFrom merges rather than overwrites,
 * so values absent from the source keep their current ones.
 */
package app.weather.model;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.yo.data.YoDataEntity;

import rs.lib.mp.json.JsonHelper;

public final class Precipitation extends YoDataEntity {
    private float dailyTotal;
    public String intensity;
    public String mode;
    public float probability = Float.NaN;
    public float rate;
    /**
     * Created once and reused; reset, load and copyFrom update it in place.
     */
    public SnowLevel snow = new SnowLevel();

    public Precipitation() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.mode = null;
        this.probability = Float.NaN;
        this.intensity = null;
        this.rate = Float.NaN;
        this.dailyTotal = Float.NaN;
        this.snow.reset();
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putString(map, "mode", this.mode);
        JsonHelper.putDouble(map, "probability", this.probability);
        JsonHelper.putString(map, "intensity", this.intensity);
        JsonHelper.putDouble(map, "rate", this.rate);
        JsonHelper.putDouble(map, "daily_total", this.dailyTotal);
        // Snow is written only when it is provided and holds a level, so an empty snow object
        // never reaches the JSON.
        if (this.snow.isProvided() && !Float.isNaN(this.snow.level)) {
            JsonHelper.putObject(map, "snow", this.snow.toJson());
        }
    }

    @Override
    public void load(JsonObject mpJson) {
        super.load(mpJson);
        this.mode = mpJson != null ? JsonHelper.getString(mpJson, "mode") : null;
        this.probability = JsonHelper.getFloat(mpJson, "probability");
        this.intensity = mpJson != null ? JsonHelper.getString(mpJson, "intensity") : null;
        this.rate = JsonHelper.getFloat(mpJson, "rate");
        this.dailyTotal = JsonHelper.getFloat(mpJson, "daily_total");
        this.snow.load(JsonHelper.getJsonObject(mpJson, "snow"));
    }

    /**
     * Any mode other than null or "no" counts, including values no predicate recognizes, so
     * hasMode can be true while isPrecipitating is false.
     */
    public final boolean hasMode() {
        String str = this.mode;
        return (str == null || Intrinsics.areEqual(str, "no")) ? false : true;
    }

    public final boolean isHail() {
        return Intrinsics.areEqual(this.mode, "hail");
    }

    public final boolean isPrecipitating() {
        return isRain() || isSnow() || isHail();
    }

    public final boolean isRain() {
        return Intrinsics.areEqual(this.mode, "rain");
    }

    public final boolean isSnow() {
        return Intrinsics.areEqual(this.mode, "snow");
    }

    public final void copyFrom(Precipitation p) {
        super.copyFrom(p);
        // Mode is always taken, even when null. Probability, rate and daily total are taken only
        // when not NaN, and intensity only when non-null. Example: if this object has probability
        // 0.4 and p has NaN, 0.4 stays.
        this.mode = p.mode;
        if (!Float.isNaN(p.probability)) {
            this.probability = p.probability;
        }
        String str = p.intensity;
        if (str != null) {
            this.intensity = str;
        }
        if (!Float.isNaN(p.rate)) {
            this.rate = p.rate;
        }
        if (!Float.isNaN(p.dailyTotal)) {
            this.dailyTotal = p.dailyTotal;
        }
        this.snow.copyFrom(p.snow);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists only the fields that are set, one per line; mode is always printed, as "null" when
        // unset.
        sb.append("mode  ");
        sb.append(this.mode);
        sb.append("\n");
        if (!Float.isNaN(this.probability)) {
            sb.append("probability  ");
            sb.append(this.probability);
            sb.append("\n");
        }
        String str = this.intensity;
        if (str != null) {
            sb.append("intensity  ");
            sb.append(str);
            sb.append("\n");
        }
        if (!Float.isNaN(this.rate)) {
            sb.append("rate  ");
            sb.append(this.rate);
            sb.append("\n");
        }
        if (!Float.isNaN(this.dailyTotal)) {
            sb.append("dailyTotal  ");
            sb.append(this.dailyTotal);
            sb.append("\n");
        }
        // Snow appears only when it is provided.
        YoDataEntity yoDataEntity = this.snow;
        if (yoDataEntity.isProvided()) {
            sb.append("snow  ");
            sb.append(yoDataEntity.toString());
        }
        return sb.toString();
    }
}
