package rs.lib.mp.event;

/**
 * Base of the events that signals carry.
 */
public class Event {
    public String type;
    /** The object that dispatched the event. */
    public Object target;

    public Event(String type) {
        this.type = type;
    }
}
