/*
 * Picks array elements with one shared Random.
 */
package rs.lib.util;

import java.util.Random;

/** Array helpers. */
public final class ArrayUtil {
    private static final Random random = new Random();

    private ArrayUtil() {
    }

    /** One element picked at random. */
    public static <T> T pick(T[] items) {
        // An empty array makes nextInt(0) throw IllegalArgumentException.
        return items[random.nextInt(items.length)];
    }
}
