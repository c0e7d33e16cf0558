// Stand-in for the GL UI's weather icon picker (part of the GL stage engine, not rebuilt): it picks no condition, so callers get their default icon.
package yo.lib.gl.ui.weather;

import app.weather.cache.MomentWeatherData;

/** Picks a weather icon for a moment's weather. */
public class WeatherIconPicker {
    /** The icon offset from the default icon id; always 0, the default. */
    public int pickForDayTime(MomentWeatherData weather, boolean isNight) {
        return 0;
    }

    /** The icon id of the weather; always null (no icon). */
    public String pickWeatherId(MomentWeatherData weather) {
        return null;
    }

    /** The icon offset for an icon id by day or night; always 0, the default. */
    public int convertForDayTime(String iconId, boolean isNight) {
        return 0;
    }
}
