/*
 * rgbToHsl writes into a caller-supplied HslColor. hslToRgb clamps saturation and lightness, then
 * builds each channel with channel() from the hue shifted by a third.
 */
package base.lib.color;

/** Conversions between 0xRRGGBB and HSL. */
public final class HslUtil {
    private HslUtil() {
    }

    public static void rgbToHsl(int rgb, HslColor out) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2, d = max - min, h = 0, s = 0;
        // A grey has max equal to min, so hue and saturation stay 0.
        if (d != 0) {
            s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            // Adding 6 when g < b keeps the hue from going negative. Example: 0xFF0000 gives l
            // 0.5, s 1 and h 0.
            if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
            else if (max == g) h = (b - r) / d + 2;
            else h = (r - g) / d + 4;
            h /= 6;
        }
        out.setHue(h);
        out.setSaturation(s);
        out.setLightness(l);
    }

    public static int hslToRgb(HslColor c) {
        float l = Math.max(0, Math.min(1, c.getLightness())), s = Math.max(0, Math.min(1, c.getSaturation()));
        float q = l < 0.5f ? l * (1 + s) : l + s - l * s, p = 2 * l - q, h = c.getHue();
        // Example: h 0, s 1, l 0.5 gives q 1 and p 0, so red is 255 and green and blue are 0,
        // which is 0xFF0000.
        return channel(p, q, h + 1f / 3) << 16 | channel(p, q, h) << 8 | channel(p, q, h - 1f / 3);
    }

    private static int channel(float p, float q, float t) {
        // Wraps t into 0..1 only once, so the hue may stray by at most one whole turn.
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        float v = t < 1f / 6 ? p + (q - p) * 6 * t : t < 0.5f ? q : t < 2f / 3 ? p + (q - p) * (2f / 3 - t) * 6 : p;
        return Math.round(v * 255);
    }
}
