package rs.lib.mp.event;

/**
 * Base of the events that signals carry.
 */
public class Event {
    public String type;

    public Event(String type) {
        this.type = type;
    }
}
