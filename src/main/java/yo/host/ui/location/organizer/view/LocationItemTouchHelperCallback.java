/*
 * Connects RecyclerView touch gestures to the controller. Each drag step swaps two rows through
 * moveItem. onSwiped removes the row at the holder's adapter position. When a gesture ends, the
 * holder's dragging state is cleared and the controller's changed signal fires. A holder that
 * reports not draggable gets no movement flags at all. Long-press drag is disabled, so a drag
 * begins only when ItemTouchHelper.startDrag is called.
 */
package yo.host.ui.location.organizer.view;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import app.core.AppLog;
import rs.lib.mp.event.Signal;

public final class LocationItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {
	private final LocationItemController controller;

	public LocationItemTouchHelperCallback(LocationItemController itemController) {
		// Both drag and swipe directions are set here, but getMovementFlags() below is what decides the
		// directions for each row.
		super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
		Intrinsics.checkNotNullParameter(itemController, "itemController");
		controller = itemController;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
		controller.removeItem(viewHolder.getAdapterPosition());
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
		Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
		AppLog.info("LocationItemTouchHelperImpl", "finished dragging");
		if (viewHolder instanceof ItemViewHolder) {
			((ItemViewHolder) viewHolder).setDragging(false);
		}
		// The holder is marked as not dragging before the base class resets the view. changed
		// fires last, after the row has settled.
		super.clearView(recyclerView, viewHolder);
		// dispatch with the default (null) argument
		controller.changed.dispatch(null);
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
		Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
		// Holders that are not ItemViewHolder skip this check and receive the drag flags below.
		if (viewHolder instanceof ItemViewHolder && !((ItemViewHolder) viewHolder).isDraggable()) {
			return 0;
		}
		// Grants vertical drag only. The returned value contains no swipe directions.
		return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
	}

	@Override
	public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dx, float dy, int actionState, boolean active) {
		Intrinsics.checkNotNullParameter(canvas, "c");
		Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
		Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
		((ItemViewHolder) viewHolder).setDragging(active);
		super.onChildDraw(canvas, recyclerView, viewHolder, dx, dy, actionState, active);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
		Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
		Intrinsics.checkNotNullParameter(target, "target");
		int adapterPosition = viewHolder.getAdapterPosition();
		// Returns true even when moveItem ignored the move because the target was not movable.
		controller.moveItem(adapterPosition, target.getAdapterPosition());
		return true;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}
}
