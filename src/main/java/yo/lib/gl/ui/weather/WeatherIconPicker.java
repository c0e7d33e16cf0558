/*
 * Maps a moment's weather to an icon offset in two steps. pickWeatherId reduces the weather to one
 * condition name, and convertForDayTime turns that name into an offset, adding 4 at night only for
 * the four sky states. pickForDayTime chains the two and maps a null condition to
 * WeatherIcon.UNSUPPORTED.
 */
package yo.lib.gl.ui.weather;

import app.weather.cache.MomentWeatherData;
import app.weather.model.Precipitation;
import app.weather.model.WeatherConditions;

/**
 * Picks a weather icon for a moment's weather. An icon is an offset from the icon set's first
 * icon, in IconStyler's order: 00-03 clear, fair, partly and mostly cloudy by day, 04-07 the same
 * by night, 08 overcast, 09-11 light rain, rain and heavy rain, 12 thunderstorm, 13 sleet or hail,
 * 14 light snow, 15 snow, 16-17 fog by day and night, 18-19 mist by day and night, 20 haze and
 * 21 unknown weather (WeatherIcon.UNSUPPORTED). Thunder comes first, then precipitation, then fog
 * or mist, then the sky.
 */
public class WeatherIconPicker {
    /** The icon for the weather by day or night; the unknown-weather icon when nothing is known. */
    public int pickForDayTime(MomentWeatherData weather, boolean isNight) {
        String id = pickWeatherId(weather);
        return id == null ? WeatherIcon.UNSUPPORTED : convertForDayTime(id, isNight);
    }

    /** The condition the icon shows, the same by day and night; null when the weather says none. */
    public String pickWeatherId(MomentWeatherData weather) {
        if (weather == null || !weather.available) return null;
        WeatherConditions sky = weather.sky;
        if (sky.thunderstorm.getHave()) return "thunderstorm";
        Precipitation precipitation = sky.precipitation;
        boolean light = "light".equals(precipitation.intensity);
        // Example: rain of intensity "heavy" gives "heavyRain", icon 11; any intensity other than
        // "light" or "heavy" gives plain "rain".
        if (precipitation.isRain()) return light ? "lightRain" : "heavy".equals(precipitation.intensity) ? "heavyRain" : "rain";
        // Snow has no heavy id: any intensity but "light" gives "snow".
        if (precipitation.isSnow()) return light ? "lightSnow" : "snow";
        // Any other precipitation that has a mode, being neither rain nor snow, shows as sleet.
        if (precipitation.hasMode()) return "sleet";
        String mist = sky.mist.type;
        // A mist type other than "fog" or "mist" counts as haze.
        if (mist != null) return "fog".equals(mist) || "mist".equals(mist) ? mist : "haze";
        // The overcast flag wins over whatever cloud state the sky reports.
        String clouds = weather.overcast ? "overcast" : sky.clouds.getStringValue();
        if ("clear".equals(clouds) || "fair".equals(clouds) || "partlyCloudy".equals(clouds)
                || "mostlyCloudy".equals(clouds) || "overcast".equals(clouds)) {
            return clouds;
        }
        // An unrecognized cloud state gives null, which pickForDayTime shows as unknown weather.
        return null;
    }

    /** The icon of a condition (pickWeatherId) by day or night. */
    public int convertForDayTime(String iconId, boolean isNight) {
        // Example: "fair" at night is 1 + 4 = 5. Overcast, precipitation and haze ignore night,
        // while fog and mist have their own night icons.
        int night = isNight ? 4 : 0;
        switch (iconId) {
            case "clear": return night;
            case "fair": return 1 + night;
            case "partlyCloudy": return 2 + night;
            case "mostlyCloudy": return 3 + night;
            case "overcast": return 8;
            case "lightRain": return 9;
            case "rain": return 10;
            case "heavyRain": return 11;
            case "thunderstorm": return 12;
            case "sleet": return 13;
            case "lightSnow": return 14;
            case "snow": return 15;
            case "fog": return isNight ? 17 : 16;
            case "mist": return isNight ? 19 : 18;
            case "haze": return 20;
            default: return WeatherIcon.UNSUPPORTED;
        }
    }
}
