// Stand-in for the landscape engine's creature context (the engine is not rebuilt): where a creature lives.
package yo.lib.gl.town.creature;

import app.weather.cache.MomentWeatherData;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.street.StreetLife;

public class CreatureContext {
    public final LandscapeView landscapeView;
    public StreetLife streetLife;
    public MomentWeatherData weather;

    public CreatureContext(LandscapeView landscapeView) {
        this.landscapeView = landscapeView;
    }
}
