/*
 * Adds a "variable" flag to a float direction value that starts as "notProvided". The flag travels
 * with the value through reset, fill, load and copyFrom.
 */
package app.weather.model;

import app.yo.data.FloatDataEntity;
import java.util.Map;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;

public final class WindDirection extends FloatDataEntity {
    public boolean variable;

    public WindDirection() {
        this.error = "notProvided";
    }

    @Override
    public void reset() {
        super.reset();
        this.variable = false;
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putBoolean(map,"variable", this.variable, false);
    }

    @Override
    public void load(JsonObject _json) {
        super.load(_json);
        // A null object, or one without "variable", leaves the flag false, so an earlier true
        // never survives a load.
        this.variable = _json != null && JsonHelper.getBoolean(_json, "variable", false);
    }

    public final void copyFrom(WindDirection p) {
        super.copyFromFloat(p);
        this.variable = p.variable;
    }
}
