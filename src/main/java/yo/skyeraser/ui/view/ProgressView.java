/*
 * Builds both children in the constructor, a spinning ProgressBar above a centered TextView, so
 * only the text can change later, through setText.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner with a line of text under it, shown while the screen is busy. */
public class ProgressView extends LinearLayout {
    private final TextView text;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
        // Kept in a field because setText writes to it; the ProgressBar needs no reference.
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text);
    }

    public void setText(CharSequence value) {
        text.setText(value);
    }
}
