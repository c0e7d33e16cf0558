/*
 * Builds the row in code: a title TextView of text size 16 above a plain summary TextView, stacked
 * vertically.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A settings row: a title over a summary, clickable as a whole. */
public class PropertyView extends LinearLayout {
	private final TextView title;
	private final TextView summary;

	public PropertyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setClickable(true);
		title = new TextView(context);
		title.setTextSize(16);
		summary = new TextView(context);
		addView(title);
		addView(summary);
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setSummary(CharSequence text) {
		summary.setText(text);
	}

	/**
	 * Returns the summary view itself, so callers can change more than its text, such as its
	 * visibility.
	 */
	public TextView getSummary() {
		return summary;
	}
}
