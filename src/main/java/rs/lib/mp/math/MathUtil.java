/*
 * Two static helpers; calcDistance only delegates to GeoMath.
 */
package rs.lib.mp.math;

/** Number helpers: linear mapping between ranges and distances on the Earth. */
public final class MathUtil {
    private MathUtil() {
    }

    /** Maps v linearly from [a1, a2] to [b1, b2], without clamping; a1 == a2 gives b1. */
    public static float map(float v, float a1, float a2, float b1, float b2) {
        if (a1 == a2) return b1;
        // map(5, 0, 10, 100, 200) gives 150, and map(20, 0, 10, 100, 200) gives 300, since nothing
        // clamps.
        return b1 + (v - a1) * (b2 - b1) / (a2 - a1);
    }

    /** Great-circle distance in meters between two points given in degrees. */
    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        return GeoMath.distance(lat1, lon1, lat2, lon2);
    }
}
