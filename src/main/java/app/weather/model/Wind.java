/*
 * Holds wind speed, gusts and direction as child entities under one JSON object; the constructor
 * marks it "notProvided". fill writes speed and direction every time but gusts only when provided.
 * load accepts gusts either as an object with a numeric "speed" or in WindSpeed's own format, and
 * toString prints only the parts that are provided and numeric.
 */
package app.weather.model;

import app.yo.data.YoDataEntity;
import java.util.Map;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;

public final class Wind extends YoDataEntity {
    public WindSpeed speed = new WindSpeed();
    public WindSpeed gusts = new WindSpeed();
    public WindDirection direction = new WindDirection();

    public Wind() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.speed.reset();
        this.gusts.reset();
        this.direction.reset();
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putObject(map, "speed",  this.speed.toJson());
        JsonHelper.putObject(map, "direction", this.direction.toJson());
        if (this.gusts.isProvided()) {
            JsonHelper.putObject(map, "gusts", this.gusts.toJson());
        }

    }

    @Override
    public void load(JsonObject json) {
        super.load(json);
        // A null object stops after the base load, so speed, gusts and direction keep their
        // previous values.
        if (json == null) {
            return;
        }

        WindSpeed speedField = this.speed;
        JsonObject childJson = JsonHelper.getJsonObject(json, "speed");
        speedField.load(childJson);
        // Gusts are reset first, so a missing "gusts" key leaves them unset instead of carrying
        // over an earlier reading.
        this.gusts.reset();
        childJson = JsonHelper.getJsonObject(json, "gusts");
        if (childJson != null) {
            // gusts may be given as an object with a "speed" value
            float g = JsonHelper.getFloat(childJson, "speed");
            if (!Float.isNaN(g)) {
                // Example: {"speed": 12.5} stores 12.5 and clears the gusts error. When "speed"
                // yields NaN, the object is handed to WindSpeed's load instead.
                this.gusts.setFloatValue(g);
                this.gusts.error = null;
            } else {
                this.gusts.load(childJson);
            }
        }

        WindDirection directionField = this.direction;
        directionField.load(JsonHelper.getJsonObject(json, "direction"));
    }

    public final void copyFrom(Wind w) {
        super.copyFrom(w);
        this.speed.copyFrom(w.speed);
        this.gusts.copyFromFloat(w.gusts);
        this.direction.copyFrom(w.direction);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        WindSpeed fp = this.speed;
        if (fp.isProvided() && !Float.isNaN(fp.getFloatValue())) {
            text.append("speed  ");
            // Speeds are rounded to the nearest whole number, so 4.6 prints as 5.
            text.append(kotlin.math.MathKt.roundToInt(fp.getFloatValue()));
            text.append("\n");
        }

        fp = this.gusts;
        if (fp.isProvided() && !Float.isNaN(fp.getFloatValue())) {
            text.append("gustsSpeed  ");
            text.append(kotlin.math.MathKt.roundToInt(fp.getFloatValue()));
            text.append("\n");
        }

        WindDirection directionField = this.direction;
        // Direction is appended through its own toString rather than rounded.
        if (directionField.isProvided() && !Float.isNaN(this.direction.getFloatValue())) {
            text.append("direction  ");
            text.append(directionField);
            text.append("\n");
        }

        String result = text.toString();
        return result;
    }
}
