/*
 * Base for organizer row holders. Each subclass binds an item at a position and reports whether
 * its row can be dragged. The touch callback reads isDraggable and calls setDragging during
 * gestures.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public abstract class ItemViewHolder<T extends OrganizerItem> extends RecyclerView.ViewHolder {
    public abstract void bind(int position, T item);

    public abstract boolean isDraggable();

    public abstract void setDragging(boolean dragging);

    public ItemViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
    }
}
