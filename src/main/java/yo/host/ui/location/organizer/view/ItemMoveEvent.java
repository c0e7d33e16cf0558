/*
 * Carries the old and new adapter positions of two swapped rows, as sent through the controller's
 * moves signal.
 */
package yo.host.ui.location.organizer.view;

import rs.lib.mp.event.Event;

public final class ItemMoveEvent extends Event {
	public final int fromPosition;
	public final int toPosition;

	public ItemMoveEvent(int fromPosition, int toPosition) {
		super("item event");
		this.fromPosition = fromPosition;
		this.toPosition = toPosition;
	}
}
