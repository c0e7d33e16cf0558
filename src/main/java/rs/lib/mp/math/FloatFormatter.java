/*
 * Uses BigDecimal, so rounding works on decimal digits and the output never goes through the
 * default Locale, as String.format would.
 */
package rs.lib.mp.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats floats as plain decimal text with a '.' in any locale, e.g. for URLs and JSON.
 */
public final class FloatFormatter {
    private FloatFormatter() {
    }

    /**
     * The value rounded half up to at most maxDigits decimals, without trailing zeros or exponent:
     * format(51.752224f, 5) is "51.75222", format(2.5f, 5) is "2.5", format(-0.000001f, 5) is "0".
     * NaN and infinities give "NaN", "Infinity" and "-Infinity".
     */
    public static String format(float value, int maxDigits) {
        // NaN and infinities have no BigDecimal form, so they return before the conversion.
        if (Float.isNaN(value) || Float.isInfinite(value)) return Float.toString(value);
        // Float.toString gives the shortest decimal that reads back as the same float, so no
        // binary noise (51.75222f is not 51.75222015...) reaches the rounding.
        BigDecimal d = new BigDecimal(Float.toString(value)).setScale(Math.max(0, maxDigits), RoundingMode.HALF_UP);
        // Handled before stripTrailingZeros, so zero at any scale prints as "0".
        if (d.signum() == 0) return "0";
        // toPlainString avoids exponent form: 1e7f gives "10000000".
        return d.stripTrailingZeros().toPlainString();
    }
}
