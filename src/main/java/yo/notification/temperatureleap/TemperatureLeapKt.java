package yo.notification.temperatureleap;

import app.weather.cache.WeatherInterval;

import app.yo.data.FloatDataEntity;

public final class TemperatureLeapKt {
    private static final Float readTemperature(WeatherInterval weatherInterval) {
        FloatDataEntity floatDataEntity;
        floatDataEntity = weatherInterval.getWeather().temperature;

        // An unset value becomes null rather than a number, so callers can tell missing data from
        // zero.
        if (floatDataEntity.isUnset()) {
            return null;
        }
        return floatDataEntity.getFloatValue();
    }

    public static final Float getTemperature(WeatherInterval weatherData) {
        Float temperature;
        temperature = readTemperature(weatherData);

        return temperature;
    }
}
