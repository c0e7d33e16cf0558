package yo.host.ui.location.organizer.view;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import core.common.AppLog;
import core.common.event.Signal;

/**
 * Turns drag and swipe gestures on the list into controller moves and removals.
 */
public final class LocationItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {
	private final LocationItemController controller;

	public LocationItemTouchHelperCallback(LocationItemController itemController) {
		// Both drag and swipe directions are set here, but k() below is what decides the
		// directions for each row.
		super(3, 12);
		Intrinsics.d(itemController, "itemController");
		controller = itemController;
	}

	@Override
	public void A(RecyclerView.ViewHolder viewHolder, int direction) {
		Intrinsics.d(viewHolder, "viewHolder");
		controller.removeItem(viewHolder.getAdapterPosition());
	}

	@Override
	public void c(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		Intrinsics.d(recyclerView, "recyclerView");
		Intrinsics.d(viewHolder, "viewHolder");
		AppLog.info("LocationItemTouchHelperImpl", "finished dragging");
		if (viewHolder instanceof ItemViewHolder) {
			((ItemViewHolder) viewHolder).setDragging(false);
		}
		// Listeners on changed are notified only after the base cleanup has run, so they see the
		// row's final state.
		super.c(recyclerView, viewHolder);
		// dispatch with the default (null) argument
		Signal.dispatch$default(controller.changed, null, 1, null);
	}

	@Override
	public int k(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		Intrinsics.d(recyclerView, "recyclerView");
		Intrinsics.d(viewHolder, "viewHolder");
		// Rows that report they are not draggable get no movement flags, so they can be neither
		// dragged nor swiped.
		if (viewHolder instanceof ItemViewHolder && !((ItemViewHolder) viewHolder).isDraggable()) {
			return 0;
		}
		return ItemTouchHelper.Callback.s(2, 3);
	}

	@Override
	public void t(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dx, float dy, int actionState, boolean active) {
		Intrinsics.d(canvas, "c");
		Intrinsics.d(recyclerView, "recyclerView");
		Intrinsics.d(viewHolder, "viewHolder");
		((ItemViewHolder) viewHolder).setDragging(active);
		super.t(canvas, recyclerView, viewHolder, dx, dy, actionState, active);
	}

	@Override
	public boolean x(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		Intrinsics.d(recyclerView, "recyclerView");
		Intrinsics.d(viewHolder, "viewHolder");
		Intrinsics.d(target, "target");
		int adapterPosition = viewHolder.getAdapterPosition();
		// Always returns true, even when the controller refuses a move onto an immovable target;
		// it then swaps nothing and dispatches no event.
		controller.moveItem(adapterPosition, target.getAdapterPosition());
		return true;
	}

	@Override
	public boolean r() {
		return false;
	}
}
