package rs.lib.mp.convert;

/**
 * Long values as decimal text.
 */
public final class LongConverter {
    private LongConverter() {
    }

    /** The number in the text, 0 when the text is no whole number. */
    public static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static String format(long v) {
        return Long.toString(v);
    }
}
