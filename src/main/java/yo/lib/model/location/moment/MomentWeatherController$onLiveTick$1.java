package yo.lib.model.location.moment;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * The live timer's tick: the nowcasting and user-weather check runs on the location's thread.
 */
final class MomentWeatherController$onLiveTick$1 implements EventListener<Event> {
    final MomentWeatherController controller;

    MomentWeatherController$onLiveTick$1(MomentWeatherController controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(Event e) {
        controller.momentModel.location.getThreadController().post(new MomentWeatherController$onLiveTick$1$onEvent$1(this));
    }
}
