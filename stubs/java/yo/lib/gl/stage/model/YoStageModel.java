// Stand-in for the GL stage model (the engine is not rebuilt): the stage's moment model and its location; colour transforms stay neutral.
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
}
