/*
 * Both checks lowercase with Locale.ROOT, so the result never depends on the device language.
 * "IMAGE/PNG" and "photo.JPG" match, and null gives false.
 */
package rs.lib.mp.file;

import android.net.Uri;

import java.util.Locale;

/** What kind of file a MIME type or an address names. */
public final class MimeUtils {
    private MimeUtils() {
    }

    public static boolean isImageMimeType(String type) {
        return type != null && type.toLowerCase(Locale.ROOT).startsWith("image/");
    }

    /** An address whose file ends like a picture's. */
    public static boolean isImageUri(Uri uri) {
        // Only the last path segment counts, so a query after it makes no difference.
        String path = uri == null ? null : uri.getLastPathSegment();
        if (path == null) return false;
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".webp") || p.endsWith(".gif");
    }
}
