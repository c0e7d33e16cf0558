/*
 * Holds stream helpers; closeSilently lets cleanup code close a stream that may be null without
 * handling IOException.
 */
package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IoUtils {
    private IoUtils() {
    }

    /** Closes the stream if there is one; an error in closing is dropped. */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
