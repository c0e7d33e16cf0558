/*
 * Reads a weather interval's temperature as a nullable Float. It returns null when the temperature
 * entity is marked unset, so callers can tell a missing reading from a real zero.
 */
package yo.notification.temperatureleap;

import app.weather.cache.WeatherInterval;

import app.yo.data.FloatDataEntity;

public final class TemperatureLeapKt {
    private static final Float readTemperature(WeatherInterval weatherInterval) {
        FloatDataEntity temperature;
        temperature = weatherInterval.getWeather().temperature;

        if (temperature.isUnset()) {
            return null;
        }
        return temperature.getFloatValue();
    }

    public static final Float getTemperature(WeatherInterval interval) {
        return readTemperature(interval);
    }
}
