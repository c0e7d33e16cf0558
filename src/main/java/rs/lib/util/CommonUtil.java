/*
 * Equality through Objects.equals(), where two nulls are equal, and shallow copies of UrlParams.
 */
package rs.lib.util;

import java.util.Objects;

import rs.lib.mp.url.UrlParams;

/** Null-safe equality and copies of parameter maps. */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** A new UrlParams with the same entries in the same order; null gives null. */
    public static UrlParams copy(UrlParams params) {
        if (params == null) return null;
        UrlParams result = new UrlParams();
        // Only the map is new and the strings are shared, so changing the copy leaves the source
        // as it was.
        result.putAll(params);
        return result;
    }
}
