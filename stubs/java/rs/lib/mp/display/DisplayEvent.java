// Stand-in for the GL stage engine's display event (the engine is not rebuilt): an event about one display object.
package rs.lib.mp.display;

import rs.lib.mp.event.Event;

public class DisplayEvent extends Event {
    public DisplayEvent(String type, DisplayObject target) {
        super(type);
        this.target = target;
    }
}
