/*
 * Keeps the organizer's rows and turns edits into signal events. moveItem and removeItem change
 * the list and then dispatch moves and removals. addItem, updateItem, deleteItem and reportClick
 * only dispatch and leave the list untouched. The list is held by reference: setItems adopts the
 * caller's list, and getItems returns the live one. clearStreams drops the listeners of all seven
 * signals.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import app.core.AppLog;
import rs.lib.mp.event.Signal;

import rs.lib.mp.BuildInfo;

public final class LocationItemController {
	public final Signal<OrganizerItem> added;
	public final Signal<Object> changed;
	public final Signal<ItemPropsRequest> clicks;
	public final Signal<OrganizerItem> deleted;
	private List<OrganizerItem> items;
	public final Signal<ItemMoveEvent> moves;
	public final Signal<Integer> removals;
	public final Signal<OrganizerItem> updated;

	public LocationItemController() {
		items = new ArrayList<>();
		this.changed = new Signal<>();
		this.moves = new Signal<>();
		this.removals = new Signal<>();
		this.clicks = new Signal<>();
		this.added = new Signal<>();
		this.updated = new Signal<>();
		this.deleted = new Signal<>();
	}

	public final void clearStreams() {
		added.removeAll();
		updated.removeAll();
		clicks.removeAll();
		deleted.removeAll();
		moves.removeAll();
		removals.removeAll();
		changed.removeAll();
	}

	public final List<OrganizerItem> getItems() {
		return items;
	}

	public final void moveItem(int fromPosition, int toPosition) {
		// A move onto a row whose movable flag is false is ignored, and nothing is dispatched. The
		// movable flag of the row being moved is not checked. A target outside the list throws
		// from get.
		if (!items.get(toPosition).movable) {
			return;
		}
		// The swap is done on the live list, so lists given out earlier by getItems see the
		// new order.
		Collections.swap(items, fromPosition, toPosition);
		moves.dispatch(new ItemMoveEvent(fromPosition, toPosition));
	}

	public final void deleteItem(LocationItem locationItem) {
		Intrinsics.checkNotNullParameter(locationItem, "item");
		deleted.dispatch(locationItem);
	}

	public final void addItem(LocationItem locationItem) {
		Intrinsics.checkNotNullParameter(locationItem, "item");
		added.dispatch(locationItem);
	}

	public final void removeItem(int position) {
		// A position past the end is treated as stale. For example, position 5 with 5 items: debug
		// builds throw, while release builds log the message and skip both the removal and the
		// dispatch.
		if (position > getItems().size() - 1) {
			StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
			String format = String.format("Removing item that does NOT exist anymore: %d count %d", Arrays.copyOf(new Object[]{Integer.valueOf(position), Integer.valueOf(getItems().size())}, 2));
			Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
			if (BuildInfo.debug) {
				throw new RuntimeException(format);
			} else {
				AppLog.error("Recent remove problem", format);
				return;
			}
		} else {
			items.remove(position);
			removals.dispatch(Integer.valueOf(position));
		}
	}

	public final void updateItem(LocationItem locationItem) {
		Intrinsics.checkNotNullParameter(locationItem, "item");
		updated.dispatch(locationItem);
	}

	public final void reportClick(View view, LocationItem locationItem) {
		Intrinsics.checkNotNullParameter(view, "view");
		Intrinsics.checkNotNullParameter(locationItem, "item");
		clicks.dispatch(new ItemPropsRequest(view, locationItem));
	}

	public final void removeSilently(int position) {
		// Removes the row without dispatching removals, so listeners are not told.
		items.remove(position);
	}

	public final void setItem(int position, OrganizerItem organizerItem) {
		Intrinsics.checkNotNullParameter(organizerItem, "item");
		items.set(position, organizerItem);
	}

	public final void setItems(List<OrganizerItem> list) {
		Intrinsics.checkNotNullParameter(list, "items");
		// Keeps the given list itself, so later swaps and removals change the caller's list too.
		items = list;
	}
}
