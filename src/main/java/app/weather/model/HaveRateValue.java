package app.weather.model;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.yo.data.YoDataEntity;

import rs.lib.mp.json.JsonHelper;

/**
 * Holds a yes/no flag with an optional rate, stored under the "have" and "rate" JSON keys. It
 * starts marked not provided and becomes provided when setHave clears the error.
 */
public final class HaveRateValue extends YoDataEntity {
    private boolean have;
    private float rate = Float.NaN;

    public HaveRateValue() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.have = false;
        this.rate = Float.NaN;
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putBoolean(map, "have", this.have, false);
        JsonHelper.putDouble(map, "rate", this.rate);
    }

    @Override
    public void load(JsonObject mpJson) {
        super.load(mpJson);
        // Reset to false first, so a null object leaves have false; rate is read even from a null
        // object.
        this.have = false;
        if (mpJson != null) {
            this.have = JsonHelper.getBoolean(mpJson, "have", true);
        }
        this.rate = JsonHelper.getFloat(mpJson, "rate");
    }

    public final boolean getHave() {
        return this.have;
    }

    public final void setFrom(HaveRateValue p) {
        // Same as copyFrom: it takes the flag, the rate and the base fields.
        copyFrom(p);
    }

    public final void copyFrom(HaveRateValue p) {
        super.copyFrom(p);
        this.have = p.getHave();
        this.rate = p.rate;
    }

    public final void setHave(boolean z) {
        this.error = null;
        this.have = z;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("have=");
        sb.append(getHave());
        // A NaN rate is left out, so an unset rate prints as just the flag, e.g. "have=true".
        if (!Float.isNaN(this.rate)) {
            sb.append(", rate=");
            sb.append(this.rate);
        }
        return sb.toString();
    }
}
