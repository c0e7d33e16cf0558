/*
 * Null-tolerant equality, and a soft check that logs a failed condition through AppLog.error() and
 * returns.
 */
package rs.lib.util;

public final class LangUtil {
    private LangUtil() {
    }

    /** Equality that takes two nulls as equal. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Logs the message as an error when the condition fails; the caller goes on. */
    public static void check(boolean condition, String message) {
        if (!condition) app.core.AppLog.error(message);
    }
}
