package yo.lib.model.location.moment;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * An edit of the debug weather rebuilds the moment's weather.
 */
final class MomentWeatherController$onDebugWeatherChange$1 implements EventListener<Event> {
    private final MomentWeatherController controller;

    MomentWeatherController$onDebugWeatherChange$1(MomentWeatherController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(Event e) {
        controller.invalidate();
    }
}
