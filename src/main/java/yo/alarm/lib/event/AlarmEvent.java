/*
 * An event named alarmStarted carrying the alarm's id.
 */
package yo.alarm.lib.event;

import rs.lib.mp.event.Event;

/** An alarm of the app's alarm clock started ringing. */
public class AlarmEvent extends Event {
    public final long id;

    public AlarmEvent(long id) {
        super("alarmStarted");
        this.id = id;
    }
}
