/*
 * Wraps one float temperature in a data entity and nests its JSON under the "swimmingTemperature"
 * key. reset, fill, load and copyFrom each run the base-class step first and then the same step on
 * the temperature.
 */
package app.weather.model;

import app.yo.data.FloatDataEntity;
import app.yo.data.YoDataEntity;
import java.util.Map;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;

public final class SwimmingTemperature extends YoDataEntity {
    public FloatDataEntity temperature = new FloatDataEntity();

    @Override
    public void reset() {
        super.reset();
        this.temperature.reset();
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putObject(map,"swimmingTemperature", this.temperature.toJson());
    }

    @Override
    public void load(JsonObject _json) {
        super.load(_json);
        // Whatever the lookup returns for a missing key is passed straight to the temperature's
        // load, with no check made here.
        JsonObject swimmingTemperatureJson = JsonHelper.getJsonObject(_json, "swimmingTemperature");
        this.temperature.load(swimmingTemperatureJson);
    }

    public final void copyFrom(SwimmingTemperature p) {
        super.copyFrom(p);
        this.temperature.copyFromFloat(p.temperature);
    }

    @Override
    public String toString() {
        String lines = "swimmingTemperature  " + this.temperature + "\n";
        return lines;
    }
}
