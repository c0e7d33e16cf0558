/*
 * Measures adapter rows off screen.
 */
package yo.activity;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/** List view helpers. */
public final class ListViewUtil {
    private ListViewUtil() {
    }

    /** The width of the widest row the adapter makes, in pixels. */
    public static int measureContentWidth(Context context, ListAdapter adapter) {
        FrameLayout parent = new FrameLayout(context);
        // An unspecified spec lets each row take its natural width, with no limit from a parent.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convert view is reused, so every row is built fresh; the throwaway FrameLayout is
            // only the parent getView expects. An empty adapter gives 0.
            View row = adapter.getView(i, null, parent);
            row.measure(spec, spec);
            width = Math.max(width, row.getMeasuredWidth());
        }
        return width;
    }
}
