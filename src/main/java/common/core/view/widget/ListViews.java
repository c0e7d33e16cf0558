/*
 * configure must run after the adapter is set, because the adapter is read once.
 */
package common.core.view.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/** Helpers for list views placed inside a scrolling screen. */
public class ListViews {
	/**
	 * Makes the list as tall as all its rows, again whenever its adapter's data changes, so that
	 * the screen around it scrolls instead of the list.
	 */
	public static void configure(ListView listView) {
		// A later setAdapter is not followed, since the observer stays on this adapter.
		ListAdapter adapter = listView.getAdapter();
		Runnable fit = () -> {
			int height = 0;
			int width = listView.getWidth();
			// Before layout the width is 0, so rows are measured unconstrained.
			int widthSpec = View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < adapter.getCount(); i++) {
				// A new row view is built for each measurement, with no reuse.
				View row = adapter.getView(i, null, listView);
				row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
				height += row.getMeasuredHeight();
			}
			// Example: 3 rows of 40 px with 2 px dividers give 120 + 4 = 126. An empty adapter
			// gives 0.
			listView.getLayoutParams().height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
			listView.requestLayout();
		};
		// Refits on every data change.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				fit.run();
			}
		});
		// Posting runs the first fit later on the UI thread, when the width may be known.
		listView.post(fit);
	}
}
