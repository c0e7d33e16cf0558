/*
 * IDS and DENSITIES are parallel arrays, so an index from find also indexes getIds, which hands
 * out a copy and leaves the table unchanged.
 */
package rs.lib.mp.dpi;

/** The screen density classes the art comes in, from the smallest. */
public final class DpiIds {
    private static final String[] IDS = {"mdpi", "hdpi", "xhdpi", "xxhdpi"};
    private static final float[] DENSITIES = {1f, 1.5f, 2f, 3f};

    private DpiIds() {
    }

    public static String[] getIds() {
        return IDS.clone();
    }

    /** The class whose density is nearest to the screen's. */
    public static int find(float density) {
        int best = 0;
        for (int i = 1; i < DENSITIES.length; i++) {
            // The strict < keeps the lower class on a tie, so a density of 1.25 gives mdpi.
            if (Math.abs(DENSITIES[i] - density) < Math.abs(DENSITIES[best] - density)) best = i;
        }
        return best;
    }
}
