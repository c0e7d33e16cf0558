/*
 * Null-tolerant string equality under four names that all call equals(), and a check for
 * ideographic characters.
 */
package rs.lib.util;

/** String comparisons that take two nulls as equal. */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return equals(a, b);
    }

    public static boolean equal(String a, String b) {
        return equals(a, b);
    }

    public static boolean areEqual(String a, String b) {
        return equals(a, b);
    }

    /** Whether the text holds Chinese, Japanese or Korean ideographs. */
    public static boolean hasIdeographs(String text) {
        // Works on code points, so ideographs outside the Basic Multilingual Plane count too. The
        // text must not be null.
        return text.codePoints().anyMatch(Character::isIdeographic);
    }
}
