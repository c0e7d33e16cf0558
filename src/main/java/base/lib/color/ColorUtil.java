/*
 * Both methods work on the low three bytes only, one 8-bit channel at a time from red down to
 * blue. The top byte of the result is always 0.
 */
package base.lib.color;

/** Operations on 0xRRGGBB colours. */
public final class ColorUtil {
    private ColorUtil() {
    }

    /** a at k = 0, b at k = 1, channel by channel. */
    public static int mix(int a, int b, float k) {
        int c = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ca = (a >> shift) & 0xFF, cb = (b >> shift) & 0xFF;
            // Example: mix(0x000000, 0xFF0000, 0.5f) gives red round(127.5) = 128, so the result
            // is 0x800000.
            c |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return c;
    }

    /** Channel by channel product, as a light colour tints a surface. */
    public static int multiply(int a, int b) {
        int c = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            // Integer division rounds down. Example: 0xFF8000 times 0x808080 gives 128, 16384/255
            // = 64 and 0, so the result is 0x804000.
            c |= (((a >> shift) & 0xFF) * ((b >> shift) & 0xFF) / 255) << shift;
        }
        return c;
    }
}
