/*
 * Creates one location for the app id from the host's location manager, and a moment model built
 * over that location. Both live until dispose. setActive switches the moment model and both
 * weather auto-updates together, so they never disagree.
 */
package app.main.model;

import yo.host.App;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/** The main screen's location and the moment model the stage shows of it. */
public class AppModel {
    private final Location location;
    private final MomentModel momentModel;

    public AppModel(String appId) {
        location = new Location(App.get().getModel().getLocationManager(), appId);
        momentModel = new MomentModel(location, appId);
    }

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    /** The moment model the stage draws. */
    public MomentModel getStageModel() {
        return momentModel;
    }

    /** An inactive model stops following its location and the clock, and its location's weather stops updating itself. */
    public void setActive(boolean value) {
        momentModel.setEnabled(value);
        location.weather.current.setAutoUpdate(value);
        location.weather.forecast.setAutoUpdate(value);
    }

    public void dispose() {
        // The moment model goes first, since it was built over the location that is released next.
        momentModel.dispose();
        location.dispose();
    }
}
