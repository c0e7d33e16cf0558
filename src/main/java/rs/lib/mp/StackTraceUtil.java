/*
 * Gives a throwable's full text by delegating to ExceptionUtil.format.
 */
package rs.lib.mp;

public final class StackTraceUtil {
    private StackTraceUtil() {
    }

    public static String getStackTrace(Throwable t) {
        return ExceptionUtil.format(t);
    }
}
