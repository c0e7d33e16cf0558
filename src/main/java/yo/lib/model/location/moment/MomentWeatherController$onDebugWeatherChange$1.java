package yo.lib.model.location.moment;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * An edit of the debug weather rebuilds the moment's weather.
 */
final class MomentWeatherController$onDebugWeatherChange$1 implements EventListener<Event> {
    private final MomentWeatherController this$0;

    MomentWeatherController$onDebugWeatherChange$1(MomentWeatherController controller) {
        this.this$0 = controller;
    }

    @Override
    public void onEvent(Event e) {
        this$0.invalidate();
    }
}
