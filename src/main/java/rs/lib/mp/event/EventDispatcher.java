/*
 * dispatchEvent only forwards to Signal.dispatch, with Signal's ordering rules.
 */
package rs.lib.mp.event;

/** A signal under the name that the model classes use for their change events. */
public class EventDispatcher<T> extends Signal<T> {
    public void dispatchEvent(T event) {
        dispatch(event);
    }
}
