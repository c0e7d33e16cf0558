/*
 * Turns a throwable into the text that printStackTrace writes.
 */
package rs.lib.mp;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /** The throwable with its stack trace, as text. */
    public static String format(Throwable e) {
        StringWriter out = new StringWriter();
        // The text holds the message line, the frames and any cause chain.
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
