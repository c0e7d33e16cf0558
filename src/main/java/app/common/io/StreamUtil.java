package app.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers: copy() moves all bytes from one stream to the other and closes both. */
public final class StreamUtil {
    private StreamUtil() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
            output.flush();
        }
    }

    /** All the bytes left in the stream; the stream stays open. */
    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
