/*
 * An event named "locationSelect" that carries the chosen location id and moment in final fields.
 */
package yo.host;

import rs.lib.mp.event.Event;
import rs.lib.time.Moment;

/** The app selected a location and a moment. */
public class LocationSelectEvent extends Event {
    public final String locationId;
    public final Moment moment;

    public LocationSelectEvent(String locationId, Moment moment) {
        super("locationSelect");
        this.locationId = locationId;
        this.moment = moment;
    }
}
