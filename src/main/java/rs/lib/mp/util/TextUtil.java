/*
 * String helpers on one instance that three names reach, plus a static concat().
 */
package rs.lib.mp.util;

/**
 * Text helpers, reached as TextUtil.INSTANCE or TextUtil.companion.
 */
public final class TextUtil {
    public static final TextUtil INSTANCE = new TextUtil();
    public static final TextUtil companion = INSTANCE;
    public static final TextUtil instance = INSTANCE;

    private TextUtil() {
    }

    /** Each line of the text with two spaces in front. */
    public String indent(String text) {
        if (text == null) return null;
        // Each newline gets two spaces after it, so "a\nb" becomes "  a\n  b". A trailing newline
        // leaves a last line of two spaces.
        return "  " + text.replace("\n", "\n  ");
    }

    /** The text cut to 300 characters, with "..." where it was cut. */
    public String shorten(String text) {
        if (text == null || text.length() <= 300) return text;
        // The result is at most 303 characters: the first 300 plus the three dots.
        return text.substring(0, 300) + "...";
    }

    /** "true" and "1", in any case, are true; everything else, null included, is false. */
    public boolean parseBoolean(String s) {
        // The text is trimmed first, so " TRUE " is true, while "yes" and "2" are false.
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
    }

    /** The parts joined; a null part counts as "null". */
    public static String concat(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) b.append(part);
        return b.toString();
    }
}
