/*
 * A null check that throws IllegalStateException only when BuildFlags.isDebug; otherwise it
 * returns silently and logs nothing.
 */
package rs.lib.util;

import rs.lib.mp.BuildFlags;

/** Checks that throw in debug builds only; release builds go on (the callers handle the case). */
public final class Validate {
    private Validate() {
    }

    public static void assertNotNull(Object value, String message) {
        if (value == null && BuildFlags.isDebug) throw new IllegalStateException(message);
    }
}
