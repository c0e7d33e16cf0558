/*
 * Builds its own children in the constructor, a square icon above a centred label.
 * setHighLighted() keeps the view's selected state and its background color in step.
 */
package yo.host.ui.weather.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A weather choice of the report dialog: an icon over a label, its background lit while it is the
 * chosen one.
 */
public class WeatherTypeView extends LinearLayout {
	private final ImageView icon;
	private final TextView label;

	public WeatherTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);
		icon = new ImageView(context);
		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		// 64 dp in pixels, for example 192 px at density 3.0.
		int size = (int) (64 * context.getResources().getDisplayMetrics().density);
		addView(icon, new LayoutParams(size, size));
		addView(label);
		// Starts unhighlighted, so the background begins transparent.
		setHighLighted(false);
	}

	public void setHighLighted(boolean value) {
		setSelected(value);
		setBackgroundColor(value ? 0xff90caf9 : Color.TRANSPARENT);
	}

	public void setIconResId(int resId) {
		icon.setImageResource(resId);
	}

	public void setText(CharSequence text) {
		label.setText(text);
	}
}
