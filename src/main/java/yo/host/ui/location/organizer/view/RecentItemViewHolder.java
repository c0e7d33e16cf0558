/*
 * Shows the "Recently" header row with its localized label. It always reports itself draggable and
 * ignores changes to its dragging state.
 */
package yo.host.ui.location.organizer.view;

import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.locale.RsLocale;

import yo.app.R;

public final class RecentItemViewHolder extends ItemViewHolder<OrganizerItem> {
    private final boolean draggable;

    public RecentItemViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        // Fixed at true, so the touch callback grants this row vertical drag flags.
        this.draggable = true;
    }

    @Override
    public void bind(int position, OrganizerItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The text view is looked up on every bind. If the layout lacks R.id.text, the null check
        // throws.
        View view = itemView.findViewById(R.id.text);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById<TextView>(R.id.text)");
        ((TextView) view).setText(RsLocale.get("Recently"));
    }

    @Override
    public boolean isDraggable() {
        return this.draggable;
    }

    @Override
    public void setDragging(boolean on) {
    }
}
