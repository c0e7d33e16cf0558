/*
 * Groups the parts of a weather condition, each its own data entity, under one JSON object. fill
 * and load write and read description, clouds, precipitation, mist and thunderstorm by key, but
 * never upperClouds or the cloud intensity. getCloudCover combines the two cloud strings with
 * intensity into a fraction, and load ties thunderstorm to clouds by forcing an overcast sky.
 */
package app.weather.model;

import app.yo.data.StringDataEntity;
import app.yo.data.YoDataEntity;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.util.TextUtil;

public final class WeatherConditions extends YoDataEntity {
    /**
     * Private and absent from fill and load, so it is kept only through setIntensity and copyFrom;
     * reset sets it back to 0.
     */
    private float intensity;
    public UntranslatedText description;
    public StringDataEntity clouds;
    public StringDataEntity upperClouds;
    public Precipitation precipitation;
    public WeatherTypeValue mist;
    public HaveRateValue thunderstorm;

    public WeatherConditions() {
        this.description = new UntranslatedText();
        this.clouds = new StringDataEntity();
        this.upperClouds = new StringDataEntity();
        this.precipitation = new Precipitation();
        this.mist = new WeatherTypeValue();
        this.thunderstorm = new HaveRateValue();
    }

    @Override
    public void reset() {
        super.reset();
        this.description.reset();
        this.clouds.reset();
        this.upperClouds.reset();
        this.intensity = 0.0F;
        this.precipitation.reset();
        this.mist.reset();
        this.thunderstorm.reset();
    }

    @Override
    public void fill(Map<String, JsonElement> map) {
        super.fill(map);
        JsonHelper.putObject(map, "description", description.toJson());
        JsonHelper.putObject(map, "clouds", clouds.toJson());
        JsonHelper.putObject(map, "precipitation", precipitation.toJson());
        // Mist is written only when it is provided and has a type, so an empty mist never reaches
        // the map.
        if (this.mist.isProvided() && this.mist.type != null) {
            JsonHelper.putObject(map, "mist", this.mist.toJson());
        }

        // Thunderstorm is written only when provided and its have flag is true; otherwise the key
        // is left out of the map.
        if (this.thunderstorm.isProvided() && this.thunderstorm.getHave()) {
            JsonHelper.putObject(map, "thunderstorm", this.thunderstorm.toJson());
        }

    }

    @Override
    public void load(JsonObject _json) {
        super.load(_json);
        this.description.load(JsonHelper.getJsonObject(_json, "description"));
        this.clouds.load(JsonHelper.getJsonObject(_json, "clouds"));
        // A clouds value of "2" is rejected with a RuntimeException before precipitation, mist and
        // thunderstorm are loaded, so those keep whatever they held before this call.
        if (Intrinsics.areEqual("2", this.clouds.getStringValue())) {
            throw new RuntimeException("unexpected clouds value, value=" + this.clouds.getStringValue());
        } else {
            this.precipitation.load(JsonHelper.getJsonObject(_json, "precipitation"));
            this.mist.load(JsonHelper.getJsonObject(_json, "mist"));
            this.thunderstorm.load(JsonHelper.getJsonObject(_json, "thunderstorm"));
            // A thunderstorm overrides whatever cloud value was loaded, so isOvercast and
            // getCloudCover see an overcast sky.
            if (this.thunderstorm.getHave()) {
                this.clouds.setStringValue("overcast");
            }

        }
    }

    public final float getIntensity() {
        return this.intensity;
    }

    public final float getCloudCover() {
        String clouds = this.clouds.getStringValue();
        String upperClouds = this.upperClouds.getStringValue();
        boolean tt = Intrinsics.areEqual(clouds, "overcast");
        boolean tb = Intrinsics.areEqual(upperClouds, "overcast");
        // With zero intensity the result is 1 for overcast clouds and 0 otherwise. With intensity
        // 0.3, overcast clouds alone give 0.7, overcast upper clouds give 0.3, and neither gives
        // 0.
        if (this.intensity == 0.0F) {
            return tt ? 1.0F : 0.0F;
        } else if (!tt && !tb) {
            return 0.0F;
        } else {
            return !tb ? 1.0F - this.intensity : this.intensity;
        }
    }

    public final boolean isOvercast() {
        String clouds = this.clouds.getStringValue();
        return Intrinsics.areEqual(clouds, "overcast");
    }

    public final void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public final void copyFrom(WeatherConditions p) {
        // Sets the error to null and then copies each child entity and the intensity from p.
        this.error = null;
        this.description.copyFrom(p.description);
        this.clouds.copyFromString(p.clouds);
        this.upperClouds.copyFromString(p.upperClouds);
        this.intensity = p.intensity;
        this.precipitation.copyFrom(p.precipitation);
        this.mist.copyFrom(p.mist);
        this.thunderstorm.copyFrom(p.thunderstorm);
    }

    @Override
    public String toString() {
        StringBuilder lines = new StringBuilder();
        // One YoDataEntity variable is reused for each part. Only provided parts get a line, and
        // precipitation's multi-line text is indented under its own heading.
        YoDataEntity p = this.description;
        if (p.isProvided()) {
            lines.append("description  ");
            lines.append(p);
            lines.append("\n");
        }

        p = this.clouds;
        if (p.isProvided()) {
            lines.append("clouds  ");
            lines.append(p);
            lines.append("\n");
        }

        p = this.precipitation;
        if (p.isProvided()) {
            lines.append("precipitation \n");
            lines.append(TextUtil.INSTANCE.indent(p.toString()));
            lines.append("\n");
        }

        p = this.mist;
        if (p.isProvided()) {
            lines.append("mist  ");
            lines.append(p.toString());
            lines.append("\n");
        }

        p = this.thunderstorm;
        if (p.isProvided()) {
            lines.append("thunderstorm  ");
            lines.append(p.toString());
            lines.append("\n");
        }

        String result = lines.toString();
        return result;
    }
}
