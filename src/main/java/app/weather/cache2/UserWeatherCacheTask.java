/*
 * Loads the optional user weather JSON from the cache and posts the parsed object on the weather
 * manager's event bus.
 */
package app.weather.cache2;

import kotlinx.serialization.json.JsonObject;

import app.weather.cache.WeatherManager;

import rs.lib.mp.json.JsonDiskLoad;

public final class UserWeatherCacheTask extends JsonDiskLoad {
    public UserWeatherCacheTask() {
        super("cache://weather/user_weather.json");
        setOptional(true);
    }

    @Override
    protected void onParsed(JsonObject mpJson) {
        WeatherManager.companion.getWeatherManager().eventBus.post(mpJson);
    }
}
