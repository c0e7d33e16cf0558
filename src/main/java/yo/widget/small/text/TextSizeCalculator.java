/*
 * Estimates a text size from the character count and the width alone, without measuring glyphs.
 */
package yo.widget.small.text;

import android.content.res.Resources;

/** The largest text size (dp, 12 to 48) at which the text fits maxWidth (px). */
public class TextSizeCalculator {
    public String text;
    public int maxWidth;
    private int textSize;

    /** A digit or sign takes about 0.6 of the text size in width. */
    public void calculate() {
        // Null or empty text counts as one character.
        int length = Math.max(1, text == null ? 0 : text.length());
        // Converts pixels to dp using the system display density.
        float widthDp = maxWidth / Resources.getSystem().getDisplayMetrics().density;
        // For example, 300 px at density 2 is 150 dp. A 3-character text gives 150 / 1.8 = 83,
        // clamped to 48, and 8 characters give 150 / 4.8 = 31.
        textSize = Math.max(12, Math.min(48, Math.round(widthDp / (length * 0.6f))));
    }

    public int getTextSize() {
        return textSize;
    }
}
