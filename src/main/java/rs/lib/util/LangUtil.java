package rs.lib.util;

public final class LangUtil {
    private LangUtil() {
    }

    /** Equality that takes two nulls as equal. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
