/*
 * Captures the caller's stack by formatting a fresh Throwable, whose first line reads
 * "java.lang.Throwable: stack".
 */
package rs.lib.mp;

/** The calling thread's stack, as text for a report. */
public final class StackTrace {
    private StackTrace() {
    }

    public static String current() {
        return ExceptionUtil.format(new Throwable("stack"));
    }
}
