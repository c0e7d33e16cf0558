// Stand-in for the GL UI weather icon (the engine is not rebuilt): picks its frame with WeatherIconPicker and keeps the precipitation chance it would show.
package yo.lib.gl.ui.weather;

import app.weather.cache.MomentWeatherData;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.pixi.Image;

public class WeatherIcon extends DisplayContainer {
    /** The frame offset of the unsupported-weather icon (WeatherIconPicker's 21, unknown weather). */
    public static final int UNSUPPORTED = 21;
    private static final WeatherIconPicker picker = new WeatherIconPicker();
    public int frameIndex;
    private float precipitationChance = Float.NaN;

    public WeatherIcon(Image clip) {
        addChild(clip);
        myWidth = clip.getWidth();
        myHeight = clip.getHeight();
    }

    public void selectWeather(MomentWeatherData weather, boolean isNight) {
        frameIndex = picker.pickForDayTime(weather, isNight);
        precipitationChance = weather.sky.precipitation.probability;
    }

    public float getPrecipitationChance() { return precipitationChance; }

    public void setPrecipitationChance(float value) { precipitationChance = value; }

    /** How much a frame matters when icons overlap; the stand-in ranks all alike. */
    public static int getImportanceIndex(int frameIndex) {
        return 0;
    }
}
