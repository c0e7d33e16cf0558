/*
 * An event named "weatherLoad" that names the location whose weather it concerns.
 */
package yo.host;

import rs.lib.mp.event.Event;

/** A location's weather was loaded or changed. */
public class WeatherLoadEvent extends Event {
    public final String locationId;

    public WeatherLoadEvent(String locationId) {
        super("weatherLoad");
        this.locationId = locationId;
    }
}
