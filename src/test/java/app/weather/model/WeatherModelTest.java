/*
 * Unit checks of the weather model pieces with no server: sky conditions, long values, wind, the
 * derived dew point, feels-like and visibility, and location id handling. Each test builds its
 * inputs from JSON text or from hand-set float values, runs the load or update step, and compares
 * the result. Several tests also write a model back with toJson and load it again, to show the
 * round trip keeps the values.
 */
package app.weather.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.weather.ids.LocationIds;
import app.yo.data.FloatDataEntity;
import app.yo.data.LongDataEntity;
import kotlinx.serialization.json.JsonObject;
import org.junit.Test;
import rs.lib.mp.json.JsonHelper;

public class WeatherModelTest {
    /**
     * Parses the JSON text into the object that the load methods take.
     */
    private static JsonObject json(String text) {
        return JsonHelper.parseJsonObject(text);
    }

    /**
     * Gives a float entity holding v. The calculators read their temperature and humidity inputs
     * from entities like this.
     */
    private static FloatDataEntity value(float v) {
        FloatDataEntity e = new FloatDataEntity();
        e.setFloatValue(v);
        return e;
    }

    @Test
    public void conditionsReadFromJsonAndWrittenBack() {
        WeatherConditions sky = new WeatherConditions();
        // The probability comes in as text, "0.4", and is read as a float. An empty thunderstorm
        // object still counts as a thunderstorm.
        sky.load(json("{\"clouds\":{\"value\":\"mostlyCloudy\"},"
                + "\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\",\"probability\":\"0.4\"},"
                + "\"mist\":{\"type\":\"fog\"},\"thunderstorm\":{}}"));
        assertTrue(sky.thunderstorm.getHave());
        // A loaded "mostlyCloudy" reads back as "overcast".
        assertEquals("overcast", sky.clouds.getStringValue());
        assertTrue(sky.precipitation.isRain());
        assertEquals(0.4f, sky.precipitation.probability, 0.0001f);

        WeatherConditions copy = new WeatherConditions();
        copy.load(sky.toJson());
        // Loading the written JSON and writing it again gives the same JSON.
        assertEquals(sky.toJson(), copy.toJson());
        assertEquals("fog", copy.mist.type);
        assertEquals("true", JsonHelper.getString(copy.toJson(), "thunderstorm/have"));

        WeatherConditions none = new WeatherConditions();
        none.load(json("{\"clouds\":{\"value\":\"clear\"}}"));
        assertFalse(none.thunderstorm.getHave());
        // A sky with no thunderstorm writes no thunderstorm key at all, not a false flag.
        assertNull(JsonHelper.getElement(none.toJson(), "thunderstorm"));
        // A cloud value outside the known names makes load throw.
        assertThrows(RuntimeException.class, () -> none.load(json("{\"clouds\":{\"value\":\"2\"}}")));
    }

    /** A long value copied from another, or reset, is written as it now is, not as it was loaded. */
    @Test
    public void longValueCopiedOrResetIsWrittenBack() {
        LongDataEntity loaded = new LongDataEntity();
        loaded.load(json("{\"value\":\"5\"}"));
        LongDataEntity other = new LongDataEntity();
        other.load(json("{\"value\":\"7\"}"));
        loaded.copyFromLong(other);
        // After the copy, the written text is "7", not the "5" that was loaded, and a reset value
        // writes nothing.
        assertEquals("7", JsonHelper.getString(loaded.toJson(), "value"));
        loaded.reset();
        assertNull(loaded.toJson());
    }

    @Test
    public void windGustsAndCalm() {
        Wind wind = new Wind();
        // The gust value is read from the gusts object's "speed" key.
        wind.load(json("{\"speed\":{\"value\":\"5\"},\"gusts\":{\"speed\":\"9\"},\"direction\":{\"value\":\"90\",\"variable\":true}}"));
        assertEquals(9f, wind.gusts.getFloatValue(), 0f);
        assertTrue(wind.direction.variable);
        Wind copy = new Wind();
        copy.load(wind.toJson());
        assertEquals(9f, copy.gusts.getFloatValue(), 0f);
        assertEquals(5f, copy.speed.getFloatValue(), 0f);

        // Loading again clears the earlier gusts. A calm wind reads as speed 0 whatever value is
        // given.
        wind.load(json("{\"speed\":{\"value\":\"5\",\"calm\":true}}"));
        assertEquals(0f, wind.speed.getFloatValue(), 0f);
        assertTrue(Float.isNaN(wind.gusts.getFloatValue()));
        assertTrue(wind.toString().startsWith("speed  0"));
    }

    @Test
    public void dewPoint() {
        // Humidity is a fraction, so 0.5 means 50 %. At 20 degrees this gives a dew point of about
        // 9.26.
        DewPointCalculator dew = new DewPointCalculator(value(20f), value(0.5f));
        dew.update();
        assertNull(dew.error);
        assertEquals(9.26f, dew.getFloatValue(), 0.05f);

        FloatDataEntity unknown = new FloatDataEntity();
        unknown.reset();
        // With the humidity reset, the dew point stays empty and its error is "notProvided".
        dew = new DewPointCalculator(value(20f), unknown);
        dew.update();
        assertEquals("notProvided", dew.error);
    }

    @Test
    public void feelsLikeRules() {
        Wind wind = new Wind();
        wind.speed.setFloatValue(10f);
        FeelsLikeTemperature cold = new FeelsLikeTemperature(value(0f), value(0.5f), wind);
        // At 0 degrees with wind speed 10, the cold case feels colder, about -7.05.
        cold.update();
        assertEquals(-7.05f, cold.getFloatValue(), 0.05f);

        FeelsLikeTemperature mild = new FeelsLikeTemperature(value(15f), value(0.5f), wind);
        // At 15 degrees the same wind leaves the value at the air temperature.
        mild.update();
        assertEquals(15f, mild.getFloatValue(), 0f);

        FeelsLikeTemperature hot = new FeelsLikeTemperature(value(35f), value(0.6f), wind);
        // At 35 degrees and 0.6 humidity the hot case feels near 45.
        hot.update();
        assertEquals(45f, hot.getFloatValue(), 1.5f);

        FeelsLikeTemperature warm = new FeelsLikeTemperature(value(25f), value(0.5f), wind);
        // At 25 degrees and 0.5 humidity it comes out a little below the air, about 24.32.
        warm.update();
        assertEquals(24.32f, warm.getFloatValue(), 0.05f);

        // A wind with no speed leaves feels-like not provided, with a NaN value.
        FeelsLikeTemperature noWind = new FeelsLikeTemperature(value(0f), value(0.5f), new Wind());
        noWind.update();
        assertFalse(noWind.isProvided());
        assertTrue(Float.isNaN(noWind.getFloatValue()));

        // A provider's apparent value replaces the computed one on the next update.
        hot.getApparent().setFloatValue(30f);
        hot.update();
        assertEquals(30f, hot.getFloatValue(), 0f);
    }

    @Test
    public void visibilityRules() {
        WeatherConditions sky = new WeatherConditions();
        sky.load(json("{\"clouds\":{\"value\":\"mostlyCloudy\"},\"precipitation\":{\"mode\":\"no\"}}"));
        Visibility v = new Visibility();
        v.setSky(sky);
        // The reported 9000 goes to the cloud slot. Under a mostly cloudy sky with no
        // precipitation, updateVisibility shows half of it, 4500.
        v.cloud.load(json("{\"value\":\"9000\"}"));
        v.updateVisibility();
        assertEquals(4500f, v.getDistance(), 0f);

        v.reset();
        sky.load(json("{\"clouds\":{\"value\":\"clear\"},\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"heavy\"}}"));
        v.updateVisibility();
        // With heavy rain under a clear sky the distance is 1000.
        assertEquals(1000f, v.getDistance(), 0f);

        v.reset();
        sky.load(json("{\"clouds\":{\"value\":\"clear\"},\"precipitation\":{\"mode\":\"no\"}}"));
        v.updateVisibility();
        assertTrue(v.isUnlimited());
        // A clear, dry sky gives unlimited visibility, which counts as 50000 when a number is
        // needed.
        assertEquals(50000f, v.getEffectiveDistance(), 0f);

        Visibility other = new Visibility();
        other.setSky(sky);
        other.setDistance(10000f);
        // Interpolating halfway from the unlimited 50000 to 10000 gives (50000 + 10000) / 2 =
        // 30000.
        v.interpolate(other, 0.5f);
        assertEquals(30000f, v.getDistance(), 0f);

        Visibility2 text = new Visibility2();
        text.load(json("{\"value\":\"far\"}"));
        // An unknown word sets the error to "notProvided". A later good load clears it again.
        assertEquals("notProvided", text.error);
        text.load(json("{\"value\":\"unlimited\"}"));
        assertTrue(text.isUnlimited());
        assertNull(text.error);
    }

    @Test
    public void locationIds() {
        // Bare numeric ids get the "gn:" prefix, prefixed ids are kept, and "#" ids pass
        // unchanged. An empty id throws.
        assertEquals("gn:123", LocationIds.normalizeId("123"));
        assertEquals("gn:123", LocationIds.normalizeId("gn:123"));
        assertEquals("#home", LocationIds.normalizeId("#home"));
        assertNull(LocationIds.normalizeNullableId(null));
        assertThrows(IllegalStateException.class, () -> LocationIds.normalizeId(""));
        assertEquals(123L, LocationIds.parseNumericId("gn:123"));
        assertEquals("123", LocationIds.stripPrefix("gn:123"));
    }
}
