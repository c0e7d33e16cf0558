/*
 * Keeps the selected location in the location manager and the moment here. select updates the
 * manager first, then copies the moment, then fires onChange, so listeners read the new state.
 */
package yo.host.selection;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.time.Moment;
import yo.host.LocationSelectEvent;
import yo.lib.model.location.LocationManager;

/** The location and moment the app shows; onChange carries a LocationSelectEvent. */
public class SelectionModel {
    public final Signal<Event> onChange = new Signal<>();
    private final LocationManager locationManager;
    /**
     * A single Moment that each select assigns into; getMoment and the event hand out this same
     * instance.
     */
    private final Moment moment = new Moment();

    public SelectionModel(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public String getLocationId() {
        return locationManager.getSelectedId();
    }

    public String getSelectedLocationId() {
        return getLocationId();
    }

    public Moment getMoment() {
        return moment;
    }

    public void select(String locationId, Moment moment) {
        locationManager.selectLocation(locationId);
        this.moment.assign(moment);
        onChange.dispatch(new LocationSelectEvent(locationId, this.moment));
    }
}
