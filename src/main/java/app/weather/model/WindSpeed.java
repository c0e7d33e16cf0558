/*
 * Adds a "calm" flag to a float wind speed that starts as "notProvided", and keeps the flag with
 * the value through reset, fill, load and copyFrom.
 */
package app.weather.model;

import app.yo.data.FloatDataEntity;
import java.util.Map;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;

public final class WindSpeed extends FloatDataEntity {
    public boolean calm;

    public WindSpeed() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.calm = false;
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putBoolean(map, "calm", this.calm, false);
    }

    @Override
    public void load(JsonObject _json) {
        super.load(_json);
        // The flag is cleared on every load. A true "calm" then replaces whatever speed the base
        // load read with 0.
        this.calm = false;
        if (_json != null && JsonHelper.getBoolean(_json, "calm", false)) {
            this.calm = true;
            setFloatValue(0.0F);
        }

    }

    public final void copyFrom(WindSpeed p) {
        super.copyFromFloat(p);
        this.calm = p.calm;
    }
}
