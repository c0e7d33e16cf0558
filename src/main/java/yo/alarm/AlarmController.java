/*
 * Holds the alarm-start signal and a background flag, which starts true.
 */
package yo.alarm;

import rs.lib.mp.event.Signal;
import yo.alarm.lib.event.AlarmEvent;

/** The app's alarm clock: tells the screen when an alarm starts; knows whether the app is in the background. */
public class AlarmController {
    public final Signal<AlarmEvent> onAlarmStarted = new Signal<>();
    public boolean inBackground = true;
}
