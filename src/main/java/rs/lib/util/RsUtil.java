/*
 * Assertion helpers with different failure rules. assertNotNull always throws
 * NullPointerException. assertTrue and assertNull throw only when DebugConfig.enabled; otherwise
 * they log through AppLog.error() and return. The thread checks go to the thread controller's
 * checkThread().
 */
package rs.lib.util;

import java.util.Objects;

import rs.lib.mp.Threads;

/** Null-safe equality and the assertions the program makes about threads and values. */
public final class RsUtil {
    private RsUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Throws unless called on the main thread. */
    public static void assertMainThread() {
        Threads.getMpThreadController().checkThread();
    }

    /** The same check as assertMainThread(). */
    public static void checkMainThread() {
        assertMainThread();
    }

    public static void assertNotNull(Object value, String message) {
        if (value == null) throw new NullPointerException(message);
    }

    /** A broken invariant throws when DebugConfig.enabled, else it is logged. */
    public static void assertTrue(boolean value, String message) {
        if (value) return;
        // Outside debug the caller continues past the broken condition, so code after assertTrue
        // still meets that case.
        if (rs.lib.mp.DebugConfig.enabled) throw new IllegalStateException(message);
        app.core.AppLog.error(message);
    }

    public static void assertNull(Object value, String message) {
        // Goes through assertTrue, so it follows the same debug and release rule.
        assertTrue(value == null, message);
    }
}
