/*
 * Joins a map's entries into newline-separated key=value text.
 */
package rs.lib.mp;

import java.util.Map;

/** A map as text, one "key=value" line per entry. */
public final class MapFormatter {
    private MapFormatter() {
    }

    /**
     * Null gives null and an empty map gives an empty string. {a=1, b=2} gives "a=1\nb=2" in the
     * map's iteration order, and null keys or values print as "null".
     */
    public static String format(Map<?, ?> map) {
        if (map == null) return null;
        StringBuilder b = new StringBuilder();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // The newline goes only between entries, so there is never a trailing one.
            if (b.length() != 0) b.append('\n');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }
}
