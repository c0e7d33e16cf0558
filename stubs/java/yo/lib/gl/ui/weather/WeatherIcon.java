// Stand-in for the GL UI weather icon (the engine is not rebuilt): only the frame offset that the settings screens read.
package yo.lib.gl.ui.weather;

public class WeatherIcon {
    /** The frame offset of the unsupported-weather icon. */
    public static final int UNSUPPORTED = 0;
}
