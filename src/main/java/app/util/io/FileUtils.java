/*
 * Deletes depth first, children before their directory, since a non-empty directory cannot be
 * deleted.
 */
package app.util.io;

import java.io.File;

/** File helpers. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes the directory with all it holds; true when it is gone. */
    public static boolean deleteDirectory(File dir) {
        // listFiles returns null for a plain file or an unreadable directory; the loop is then
        // skipped and only dir itself is tried.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteDirectory(child);
                else child.delete();
            }
        }
        // Also true when dir never existed. Failures on children show only through this final
        // check.
        return dir.delete() || !dir.exists();
    }
}
