/*
 * Event of type "menu" carrying the chosen menu action id and the LocationItem the overflow menu
 * was opened for, dispatched by OverflowMenu on selection.
 */
package yo.host.ui.location.organizer;

import rs.lib.mp.event.Event;

import yo.host.ui.location.organizer.view.LocationItem;

public final class SelectionEvent extends Event {
    private final int id;
    private final LocationItem item;

    public final int getId() {
        return this.id;
    }

    public final LocationItem getItem() {
        return this.item;
    }

    public SelectionEvent(int id, LocationItem item) {
        super("menu");
        this.id = id;
        this.item = item;
    }
}
