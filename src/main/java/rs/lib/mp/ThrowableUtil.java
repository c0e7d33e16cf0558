/*
 * Builds text forms of throwables and stacks, all from ExceptionUtil.format.
 */
package rs.lib.mp;

/** Throwables and stacks as text for the log. */
public final class ThrowableUtil {
    private ThrowableUtil() {
    }

    /** The stack frames of the throwable (with its causes), without its message line. */
    public static String stackTraceOf(Throwable t) {
        String text = ExceptionUtil.format(t);
        // Keeps everything after the first newline, so text with no newline yields an empty
        // string.
        int lineEnd = text.indexOf('\n');
        return lineEnd < 0 ? "" : text.substring(lineEnd + 1);
    }

    /** The stack of the calling code. */
    public static String currentStackTrace() {
        // The new Throwable's first frame is this method, so the stack starts here.
        return stackTraceOf(new Throwable());
    }

    /** The throwable's message line followed by its stack. */
    public static String toLogString(Throwable t) {
        return ExceptionUtil.format(t);
    }
}
