/*
 * Parses a float and gives NaN instead of throwing.
 */
package rs.lib.util;

public final class NumberUtil {
    private NumberUtil() {
    }

    /** The float in the text, NaN when there is none. */
    public static float parseFloat(String s) {
        if (s == null) return Float.NaN;
        try {
            // Float.parseFloat also accepts forms such as "1e3", "5f" and "NaN".
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }
}
