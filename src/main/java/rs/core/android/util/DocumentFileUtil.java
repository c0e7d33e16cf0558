/*
 * Lookups in storage access framework directories that return null for a null parent instead of
 * throwing.
 */
package rs.core.android.util;

import androidx.documentfile.provider.DocumentFile;

/** Lookups in DocumentFile (storage access framework) directories. */
public final class DocumentFileUtil {
    private DocumentFileUtil() {
    }

    /** The child of dir with that name, or null. */
    public static DocumentFile findFile(DocumentFile dir, String name) {
        return dir == null ? null : dir.findFile(name);
    }

    /** The child directory with that name, created when missing; null when it can't be made. */
    public static DocumentFile findOrCreateDir(DocumentFile parent, String name) {
        if (parent == null) return null;
        DocumentFile dir = parent.findFile(name);
        // An existing entry of that name that is not a directory gives null, and nothing is
        // created.
        if (dir != null) return dir.isDirectory() ? dir : null;
        return parent.createDirectory(name);
    }
}
