/*
 * Writes a boolean as the lowercase text "true" or "false".
 */
package rs.lib.util;

/** Booleans as the analytics parameters write them. */
public final class BooleanFormat {
    private BooleanFormat() {
    }

    public static String format(boolean value) {
        return value ? "true" : "false";
    }
}
