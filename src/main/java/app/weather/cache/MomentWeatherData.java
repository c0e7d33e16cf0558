package app.weather.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.weather.model.DewPointCalculator;
import app.weather.model.FeelsLikeTemperature;
import app.weather.model.Link;
import app.weather.model.PressureTrend;
import app.weather.model.SwimmingTemperature;
import app.weather.model.Visibility;
import app.weather.model.WeatherConditions;
import app.weather.model.Wind;
import app.yo.data.FloatDataEntity;
import app.yo.data.KeyedStringDataEntity;
import app.yo.data.LongDataEntity;
import app.yo.data.YoDataEntity;

import rs.lib.mp.RsError;
import rs.lib.mp.convert.LongConverter;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.util.TextUtil;

/**
 * The weather of one moment: the current weather, or one forecast interval. Feels-like, dew point
 * and visibility are derived from the other values; reset() recomputes them and load() does so
 * itself. Only the loaded values go to JSON, so a model written and read back gives the same JSON.
 */
public final class MomentWeatherData {
    /**
     * Observed weather older than this (3 hours, CurrentWeather's default expiration age) is
     * stale.
     */
    public static final long STALE_AGE_MS = 3 * 60 * 60 * 1000L;

    public final LongDataEntity updateTime = new LongDataEntity();
    public final FloatDataEntity temperature = new FloatDataEntity();
    public final FloatDataEntity humidity = new FloatDataEntity();
    public final PressureTrend pressure = new PressureTrend();
    public final Wind wind = new Wind();
    public final WeatherConditions sky = new WeatherConditions();
    /**
     * The same object as sky, under the name some callers use.
     */
    public final WeatherConditions conditions = sky;
    public final Visibility visibility = new Visibility();
    public final FeelsLikeTemperature feelsLike = new FeelsLikeTemperature(temperature, humidity, wind);
    /**
     * The provider's own feels-like value (feelsLike.getApparent()); when provided it wins over the
     * computed one.
     */
    public final FloatDataEntity apparentTemp = feelsLike.getApparent();
    public final DewPointCalculator dewPoint = new DewPointCalculator(temperature, humidity);
    public final SwimmingTemperature swimming = new SwimmingTemperature();
    public Link link = new Link();
    public final Time time = new Time();

    /**
     * "current", "forecast" or "nowcasting"; null when unknown.
     */
    public String type;
    /**
     * Where an observation comes from (a station, for example); null for model output.
     */
    public String source;
    public String providerId;
    /**
     * True once weather was loaded or copied in, false again after clear().
     */
    public boolean available;
    /** Forces an overcast sky over the loaded one (debug weather). */
    public boolean overcast;

    /**
     * Where the moment's weather was taken from; set by its owner, and left alone by load,
     * copyFrom and clear.
     */
    public final WeatherState state = new WeatherState();
    public final Signal<Event> onChange = new Signal<>();

    private boolean expired;
    private RsError error;

    public MomentWeatherData() {
        visibility.setSky(sky);
        clear();
    }

    /**
     * Empties every value; type, source, provider, error and the expired flag go too.
     */
    public void clear() {
        available = false;
        expired = false;
        error = null;
        type = null;
        source = null;
        providerId = null;
        updateTime.reset();
        temperature.reset();
        humidity.reset();
        pressure.reset();
        wind.reset();
        sky.reset();
        visibility.reset();
        feelsLike.reset();
        dewPoint.reset();
        swimming.reset();
        link.readJson(null);
        usePrecipitation = false;
    }

    /**
     * Recomputes feels-like, dew point and visibility from the other values, e.g. after a load, a
     * copy or an edit. Weather that holds nothing keeps them not provided.
     */
    public void reset() {
        if (!available) {
            return;
        }
        feelsLike.update();
        dewPoint.update();
        visibility.updateVisibility();
    }

    /**
     * Reads a weather object (the server's answer, an interval or a cached copy); null clears.
     */
    public void load(JsonObject json) {
        clear();
        if (json == null) {
            return;
        }
        available = true;
        type = JsonHelper.getString(json, "type");
        source = JsonHelper.getString(json, "source");
        providerId = JsonHelper.getString(json, "provider/id");
        updateTime.load(JsonHelper.getJsonObject(json, "updateTime"));
        link.readJson(JsonHelper.getJsonObject(json, "link"));
        temperature.load(JsonHelper.getJsonObject(json, "temperature"));
        apparentTemp.load(JsonHelper.getJsonObject(json, "feelsLike"));
        humidity.load(JsonHelper.getJsonObject(json, "humidity"));
        pressure.load(JsonHelper.getJsonObject(json, "pressure"));
        wind.load(JsonHelper.getJsonObject(json, "wind"));
        sky.load(JsonHelper.getJsonObject(json, "sky"));
        usePrecipitation = JsonHelper.getJsonObject(json, "sky/precipitation") != null;
        // The reported visibility goes to the cloud slot; updateVisibility picks the shown value.
        visibility.cloud.load(JsonHelper.getJsonObject(json, "visibility"));
        swimming.load(JsonHelper.getJsonObject(json, "water"));
        reset();
    }

    public void readJson(JsonObject json) {
        load(json);
    }

    /**
     * Writes the loaded values under the keys load reads; derived values are not written.
     */
    public void writeJson(Map<String, JsonElement> map) {
        JsonHelper.putString(map, "type", type);
        JsonHelper.putString(map, "source", source);
        if (providerId != null) {
            JsonHelper.putObject(map, "provider", new KeyedStringDataEntity(providerId, "id").toJson());
        }
        if (updateTime.isProvided()) {
            Map<String, JsonElement> timeJson = new LinkedHashMap<>();
            updateTime.fill(timeJson);
            // LongDataEntity writes the text it last loaded, which a value set directly lacks.
            JsonHelper.putString(timeJson, "value", LongConverter.format(updateTime.longValue));
            JsonHelper.putObject(map, "updateTime", new JsonObject(timeJson));
        }
        JsonObject linkJson = link.toJson();
        if (!linkJson.isEmpty()) {
            JsonHelper.putObject(map, "link", linkJson);
        }
        JsonHelper.putObject(map, "temperature", temperature.toJson());
        JsonHelper.putObject(map, "feelsLike", apparentTemp.toJson());
        JsonHelper.putObject(map, "humidity", humidity.toJson());
        JsonHelper.putObject(map, "pressure", pressure.toJson());
        JsonHelper.putObject(map, "wind", wind.toJson());
        JsonHelper.putObject(map, "sky", sky.toJson());
        JsonHelper.putObject(map, "visibility", visibility.cloud.toJson());
        JsonHelper.putObject(map, "water", swimming.toJson());
    }

    public void writeModel(Map<String, JsonElement> map) {
        writeJson(map);
    }

    public JsonObject toJson() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        writeJson(map);
        return new JsonObject(map);
    }

    /**
     * Copies everything but state and the listeners.
     */
    public void copyFrom(MomentWeatherData p) {
        available = p.available;
        expired = p.expired;
        error = p.error;
        type = p.type;
        source = p.source;
        providerId = p.providerId;
        updateTime.copyFromLong(p.updateTime);
        temperature.copyFromFloat(p.temperature);
        humidity.copyFromFloat(p.humidity);
        pressure.copyFrom(p.pressure);
        wind.copyFrom(p.wind);
        // Emptied first: its copyFrom keeps known precipitation values that the source lacks.
        sky.reset();
        sky.copyFrom(p.sky);
        // WeatherConditions.copyFrom clears the error; put the source's back so the copy is exact.
        sky.error = p.sky.error;
        visibility.copyFrom(p.visibility);
        feelsLike.copyFrom(p.feelsLike);
        dewPoint.copyFromFloat(p.dewPoint);
        swimming.copyFrom(p.swimming);
        link.readJson(p.link.toJson());
        usePrecipitation = p.usePrecipitation;
    }

    public void assign(MomentWeatherData p) {
        copyFrom(p);
    }

    @Override
    public MomentWeatherData clone() {
        MomentWeatherData copy = new MomentWeatherData();
        copy.copyFrom(this);
        return copy;
    }

    public boolean getHave() {
        return available;
    }

    /** Weather was loaded or copied in (what the share's caption asks). */
    public boolean isLoaded() {
        return available;
    }

    /**
     * Valid while it holds loaded weather. An error is kept beside the values and does not make
     * them invalid.
     */
    public boolean isValid() {
        return available;
    }

    /**
     * True when nothing was loaded, or what was loaded has no temperature, sky and wind.
     */
    public boolean isEmpty() {
        return !available || (!temperature.isProvided() && !sky.isProvided() && !wind.isProvided());
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * Expired, or observed weather (type "current" or unknown) updated more than STALE_AGE_MS ago.
     * A forecast is never stale by age.
     */
    public boolean isStale() {
        if (expired) {
            return true;
        }
        if (type != null && !"current".equals(type)) {
            return false;
        }
        long t = updateTime.longValue;
        // The clock is System.currentTimeMillis(), UTC ms like the update time.
        return t != 0L && System.currentTimeMillis() - t > STALE_AGE_MS;
    }

    public RsError getError() {
        return error;
    }

    public void setError(RsError error) {
        this.error = error;
    }

    /**
     * The description lives in the sky conditions; callers read it as texts.description.
     */
    public WeatherConditions getTexts() {
        return sky;
    }

    /**
     * Callers read the visibility as visibilityData.visibility.
     */
    public MomentWeatherData getVisibilityData() {
        return this;
    }

    /** Counts values set by hand (the debug weather) as loaded. */
    public void markChanged() {
        available = true;
    }

    public void notifyListeners() {
        onChange.dispatch(new Event("change"));
    }

    public void dispose() {
        onChange.removeAll();
    }

    /**
     * The update time as callers read it, time.millis: UTC ms, 0 when unknown.
     */
    public final class Time {
        public long getMillis() {
            return updateTime.longValue;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("type=").append(type).append(", provider=").append(providerId)
                .append(", source=").append(source).append(", available=").append(available)
                .append(", expired=").append(expired).append("\n");
        if (error != null) {
            sb.append("error  ").append(error).append("\n");
        }
        line(sb, "updateTime", updateTime);
        line(sb, "temperature", temperature);
        line(sb, "feelsLike", feelsLike);
        line(sb, "dewPoint", dewPoint);
        line(sb, "humidity", humidity);
        line(sb, "pressure", pressure);
        line(sb, "wind", wind);
        line(sb, "sky", sky);
        if (visibility.isProvided()) {
            sb.append("visibility  ");
            sb.append(visibility.isUnlimited() ? "unlimited" : String.valueOf(visibility.getDistance()));
            sb.append("\n");
        }
        line(sb, "swimming", swimming.temperature);
        if (link.getUrl() != null) {
            sb.append("link  ").append(link).append("\n");
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String name, YoDataEntity e) {
        if (!e.isProvided()) {
            return;
        }
        String text = e.toString();
        // Entities that print several lines go indented under their name.
        if (text.indexOf('\n') >= 0) {
            sb.append(name).append("\n").append(TextUtil.INSTANCE.indent(text.trim())).append("\n");
        } else {
            sb.append(name).append("  ").append(text).append("\n");
        }
    }

    public boolean isForecast() {
        return "forecast".equals(type);
    }

    /** Whether the last load reported a precipitation, so that it may stand for the moment's. */
    public boolean usePrecipitation;

    /** The light level (lux) of the moment, when a provider gives one. */
    public final FloatDataEntity lightLevel = new FloatDataEntity();
}
