/*
 * Picks the backdrop alpha and RGB for a style, either the style's own or the night pair.
 */
package yo.widget.forecast.layout.palette;

import yo.widget.forecast.layout.DayStyle;

/** The backdrop colours of a widget's style, by day and by night. */
public class ColorPalette {
    public static class ColorPair {
        public float alpha;
        public int color;

        public ColorPair(float alpha, int color) {
            this.alpha = alpha;
            this.color = color;
        }
    }

    /** By night the backdrop is a dark blue, a fifth more opaque. */
    public static ColorPair getColors(DayStyle style, boolean night) {
        if (!night) return new ColorPair(style.alpha, style.color);
        // Adds 0.2 to the alpha and caps it at 1. For example, 0.5 becomes 0.7 and 0.9 becomes
        // 1.0.
        return new ColorPair(Math.min(1f, style.alpha + 0.2f), 0x10203a);
    }
}
