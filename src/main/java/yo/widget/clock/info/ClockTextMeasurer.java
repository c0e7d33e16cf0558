/*
 * One Paint is reused for every measurement, and its text size is set before each one.
 */
package yo.widget.clock.info;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

/** Measures a text at textSize (px) and finds the text size that fits a height. */
public class ClockTextMeasurer {
    public float textSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockTextMeasurer(Context context) {
        // 14 sp in pixels: a scaledDensity of 2 gives 28.
        textSize = context.getResources().getDisplayMetrics().scaledDensity * 14;
    }

    /** The text's height in px. */
    public int measureText(String text) {
        return measureText(text, textSize);
    }

    public int measureWidth(String text) {
        // A null text is 0 wide.
        if (text == null) return 0;
        paint.setTextSize(textSize);
        // Rounded up, so the text always fits the returned width.
        return (int) Math.ceil(paint.measureText(text));
    }

    /** The largest text size (px) at which the text is no taller than maxHeight px. */
    public int fitTextSize(String text, int maxHeight) {
        int size = Math.max(1, maxHeight);
        while (size > 1 && measureText(text, size) > maxHeight) size--;
        return size;
    }

    private int measureText(String text, float size) {
        paint.setTextSize(size);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int height = (int) Math.ceil(metrics.descent - metrics.ascent);
        // The font's ascent-to-descent height is used when positive. Only when it is 0 or less and
        // there is text do the text's bounds decide, and then the result is at least the size.
        if (height > 0 || text == null) return height;
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return Math.max(bounds.height(), Math.round(size));
    }
}
