/*
 * Splits slash-separated paths at the last '/'.
 */
package rs.lib.util;

/**
 * Slash-separated paths such as "a/b/c".
 */
public final class PathUtil {
    private PathUtil() {
    }

    /** "a/b/c" gives "a/b"; a path of one name has no parent and gives null. */
    public static String getParentPath(String path) {
        int i = path.lastIndexOf('/');
        return i == -1 ? null : path.substring(0, i);
    }

    /** "a/b/c" gives "c". */
    public static String getName(String path) {
        // Without a slash the whole path is the name, and "a/b/" gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
