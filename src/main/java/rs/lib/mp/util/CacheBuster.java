/*
 * Hands out millisecond clock values that never repeat within the process.
 */
package rs.lib.mp.util;

/** A value that makes a URL unique, so that no cache on the way answers it. */
public final class CacheBuster {
    private static long last;

    private CacheBuster() {
    }

    public static synchronized String value() {
        // Two calls in the same millisecond, or a clock that went back, give last + 1, so values
        // strictly increase.
        last = Math.max(last + 1, System.currentTimeMillis());
        return Long.toString(last);
    }
}
