/*
 * Tells whether a text is a latitude and longitude pair within range.
 */
package rs.lib.util;

import java.util.regex.Pattern;

/** Recognizes coordinates typed as text: "latitude, longitude" in degrees. */
public final class CoordinateUtil {
    public static final CoordinateUtil instance = new CoordinateUtil();
    /**
     * Two plain decimals with an optional minus, no plus and no exponent, separated by a comma or
     * a space, so "48.1, 11.5" matches.
     */
    private static final Pattern PAIR = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*[, ]\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    public boolean isCoordinate(String text) {
        if (text == null) return false;
        java.util.regex.Matcher m = PAIR.matcher(text);
        // "48.1, 200" and "95 10" match the pattern but fail this range check.
        return m.matches() && Math.abs(Double.parseDouble(m.group(1))) <= 90 && Math.abs(Double.parseDouble(m.group(2))) <= 180;
    }
}
