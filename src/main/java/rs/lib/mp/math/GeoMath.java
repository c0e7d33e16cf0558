/*
 * Applies the haversine formula in radians, which stays accurate over short distances. The float
 * overload widens its arguments to double first.
 */
package rs.lib.mp.math;

/**
 * Distances on the Earth's surface, taken as a sphere of the mean Earth radius.
 */
public final class GeoMath {
    /** The mean Earth radius (IUGG), in meters. */
    public static final double EARTH_RADIUS_METERS = 6_371_008.8;

    private GeoMath() {
    }

    /** Great-circle (haversine) distance in meters between two points given in degrees. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double sinDPhi = Math.sin((phi2 - phi1) / 2);
        double sinDLambda = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        // On the equator with a 90° longitude gap, a is 0.5, which gives a quarter of the
        // circumference, about 10,007.6 km.
        double a = sinDPhi * sinDPhi + Math.cos(phi1) * Math.cos(phi2) * sinDLambda * sinDLambda;
        // The clamp stops rounding error from pushing sqrt(a) above 1, where asin would give NaN.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** The same for float degrees, as EarthPosition holds them. */
    public static double distance(float lat1, float lon1, float lat2, float lon2) {
        return distance((double) lat1, (double) lon1, (double) lat2, (double) lon2);
    }
}
