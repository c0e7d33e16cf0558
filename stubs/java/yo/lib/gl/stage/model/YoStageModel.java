// Stand-in for the GL stage model (the engine is not rebuilt): the stage's moment model and its location; colour transforms stay neutral, the light follows the sun.
package yo.lib.gl.stage.model;

import app.weather.cache.MomentWeatherData;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class YoStageModel {
    public final Signal<Event> onChange = new Signal<>();
    public final MomentModel momentModel;

    public YoStageModel(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    public Location getLocation() { return momentModel.location; }

    public MomentWeatherData getWeather() { return momentModel.weather; }

    public void findColorTransform(float[] ct, float z) {
    }

    public final Light light = new Light();

    /** The light on the stage, from the sun's elevation. */
    public class Light {
        /** Grey, from 0x303030 with the sun 10° below the horizon to white at 20° above. */
        public int getOvercastSheetLightColor() {
            double e = momentModel.astro.sunMoonState.sunPosition.elevation;
            int v = (int) Math.round(0x30 + (0xFF - 0x30) * Math.max(0, Math.min(1, (e + 10) / 30)));
            return v << 16 | v << 8 | v;
        }
    }
}
