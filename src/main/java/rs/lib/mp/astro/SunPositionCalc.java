/*
 * Computes sun and moon positions for one stored GMT time. Each public call turns the time into a
 * Julian day and runs the sun or moon series into the shared body array. It then converts right
 * ascension and declination to elevation and azimuth in sky and adds refraction; for the moon it
 * first subtracts parallax. body and sky are instance fields reused by every call, so one instance
 * must not run two computations at once. The static formulas are package-visible so SunRiseSetTime
 * and SkyEventTime can sample them with their own arrays.
 */
package rs.lib.mp.astro;

import rs.lib.mp.geo.EarthPosition;

/**
 * Sun and moon positions for a GMT time set with setTime(): the sun by the NOAA (Meeus) formulas,
 * good to about 0.01 degree, the moon by the Astronomical Almanac's low-precision series, good to
 * about 0.3 degree. One instance holds one time, so setTime and a compute call go together.
 */
public final class SunPositionCalc {
    private static final double RAD = Math.PI / 180;

    private long time;
    /**
     * After sun() it holds three values, after moon() five.
     */
    private final double[] body = new double[5];
    private final double[] sky = new double[2];

    /** Sets the time, GMT ms. */
    public void setTime(long gmt) {
        time = gmt;
    }

    public void setTimeGmt(long gmt) {
        time = gmt;
    }

    public long getTime() {
        return time;
    }

    /** The sun at the place: apparent elevation (refraction included) and azimuth. */
    public SunMoonState.Position getSunPosition(EarthPosition p) {
        SunMoonState.Position result = new SunMoonState.Position();
        // Each call returns a new Position, so callers may keep it.
        sunPosition(julianDay(time), p, result);
        return result;
    }

    /** Same as getSunPosition(). */
    public SunMoonState.Position calculate(EarthPosition p) {
        return getSunPosition(p);
    }

    /** The moon at the place: topocentric apparent elevation and azimuth. */
    public SunMoonState.Position getMoonPosition(EarthPosition p) {
        SunMoonState.Position result = new SunMoonState.Position();
        moonPosition(julianDay(time), p, result);
        return result;
    }

    /** The sun, the moon and the moon's phase at the place, in a new state. */
    public SunMoonState computeState(EarthPosition p) {
        SunMoonState state = new SunMoonState();
        computeState(p, state);
        return state;
    }

    /** Same as computeState(p). */
    public SunMoonState compute(EarthPosition p) {
        return computeState(p);
    }

    /** Fills state with the sun, the moon and the moon's phase at the place. */
    public void computeState(EarthPosition p, SunMoonState state) {
        // One Julian day serves both bodies, so both positions refer to the same instant.
        double jd = julianDay(time);
        sunPosition(jd, p, state.sunPosition);
        // Must be read before moonPosition overwrites body; after that call body holds the moon's
        // values.
        double sunLongitude = body[2];
        moonPosition(jd, p, state.moonPosition);
        double elongation = normalize(body[3] - sunLongitude);
        // Example: a moon longitude 90 degrees east of the sun gives elongation 90, phase 0.25 and
        // a growing moon. At 270 the phase is 0.75 and the moon is waning.
        state.moonPhase = elongation / 360;
        state.isMoonGrowing = elongation < 180;
        // The phase angle is taken as 180 degrees less the sun-moon angle, which is good to a
        // fraction of a percent of the lit fraction.
        double cosPsi = Math.cos(body[4] * RAD) * Math.cos((body[3] - sunLongitude) * RAD);
        // With ecliptic latitude 0, an elongation of 180 gives cosPsi −1 and illumination 1. An
        // elongation of 90 gives 0.5.
        state.moonIllumination = (1 - cosPsi) / 2;
    }

    private void sunPosition(double jd, EarthPosition p, SunMoonState.Position out) {
        sun(jd, body);
        horizontal(jd, body[0], body[1], p.getLatitude(), p.getLongitude(), sky);
        // Refraction is added to the airless elevation, and the azimuth is unchanged.
        out.set(sky[0] + refraction(sky[0]), sky[1]);
    }

    private void moonPosition(double jd, EarthPosition p, SunMoonState.Position out) {
        moon(jd, body);
        horizontal(jd, body[0], body[1], p.getLatitude(), p.getLongitude(), sky);
        // Parallax lowers the geocentric elevation by parallax × cos(elevation). At the horizon, a
        // parallax of 0.95 puts the moon at −0.95 degrees before refraction.
        double topocentric = sky[0] - body[2] * Math.cos(sky[0] * RAD);
        out.set(topocentric + refraction(topocentric), sky[1]);
    }

    // The formulas, shared with SunRiseSetTime. Angles are in degrees.

    static double julianDay(long gmt) {
        // Converts milliseconds since the Unix epoch to a Julian day: 0 gives 2440587.5, and each
        // 86,400,000 ms adds one day.
        return gmt / 86_400_000.0 + 2_440_587.5;
    }

    /** out: right ascension, declination, apparent ecliptic longitude. */
    static void sun(double jd, double[] out) {
        // t counts Julian centuries of 36,525 days from the J2000 epoch, Julian day 2451545.0.
        double t = (jd - 2_451_545.0) / 36_525.0;
        double l0 = 280.46646 + t * (36_000.76983 + t * 0.0003032);
        double m = 357.52911 + t * (35_999.05029 - 0.0001537 * t);
        double center = sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
                + sin(2 * m) * (0.019993 - 0.000101 * t) + sin(3 * m) * 0.000289;
        double omega = 125.04 - 1_934.136 * t;
        // The longitude adds the centre correction to l0, plus one fixed small term and one that
        // varies with omega.
        double lambda = l0 + center - 0.00569 - 0.00478 * sin(omega);
        double epsilon = meanObliquity(t) + 0.00256 * cos(omega);
        // atan2 keeps the right ascension in the same quadrant as the longitude, and normalize
        // maps it to 0..360.
        out[0] = normalize(Math.atan2(cos(epsilon) * sin(lambda), cos(lambda)) / RAD);
        out[1] = Math.asin(sin(epsilon) * sin(lambda)) / RAD;
        out[2] = normalize(lambda);
    }

    /** out: right ascension, declination, horizontal parallax, ecliptic longitude, ecliptic latitude. */
    static void moon(double jd, double[] out) {
        double t = (jd - 2_451_545.0) / 36_525.0;
        // The longitude grows about 481,268 degrees per century, with six periodic terms added.
        // The parallax series reuses the first four arguments.
        double lambda = 218.32 + 481_267.881 * t
                + 6.29 * sin(135.0 + 477_198.87 * t) - 1.27 * sin(259.3 - 413_335.36 * t)
                + 0.66 * sin(235.7 + 890_534.22 * t) + 0.21 * sin(269.9 + 954_397.74 * t)
                - 0.19 * sin(357.5 + 35_999.05 * t) - 0.11 * sin(186.5 + 966_404.03 * t);
        double beta = 5.13 * sin(93.3 + 483_202.02 * t) + 0.28 * sin(228.2 + 960_400.89 * t)
                - 0.28 * sin(318.3 + 6_003.15 * t) - 0.17 * sin(217.6 - 407_332.21 * t);
        double parallax = 0.9508 + 0.0518 * cos(135.0 + 477_198.87 * t) + 0.0095 * cos(259.3 - 413_335.36 * t)
                + 0.0078 * cos(235.7 + 890_534.22 * t) + 0.0028 * cos(269.9 + 954_397.74 * t);
        double epsilon = meanObliquity(t);
        // Converts ecliptic to equatorial coordinates with the mean obliquity, including the
        // latitude beta.
        out[0] = normalize(Math.atan2(sin(lambda) * cos(epsilon) - Math.tan(beta * RAD) * sin(epsilon), cos(lambda)) / RAD);
        out[1] = Math.asin(sin(beta) * cos(epsilon) + cos(beta) * sin(epsilon) * sin(lambda)) / RAD;
        out[2] = parallax;
        out[3] = normalize(lambda);
        out[4] = beta;
    }

    /** out: geometric (airless, geocentric) elevation and azimuth from north of a body at ra/dec. */
    static void horizontal(double jd, double ra, double dec, double latitude, double longitude, double[] out) {
        // Hour angle. Adding the longitude here means east longitudes are positive.
        double h = siderealTime(jd) + longitude - ra;
        double sinElevation = sin(latitude) * sin(dec) + cos(latitude) * cos(dec) * cos(h);
        // Clamped so that rounding just past ±1 cannot make asin return NaN.
        out[0] = Math.asin(Math.max(-1, Math.min(1, sinElevation))) / RAD;
        // The atan2 angle is measured from south, and adding 180 turns it into an azimuth from
        // north. Example: a body due south with h = 0 and latitude above declination gives
        // atan2(0, positive) = 0, then 180.
        out[1] = normalize(Math.atan2(sin(h) * cos(dec), cos(h) * sin(latitude) * cos(dec) - sin(dec) * cos(latitude)) / RAD + 180);
    }

    /** Greenwich mean sidereal time. */
    static double siderealTime(double jd) {
        double d = jd - 2_451_545.0;
        double t = d / 36_525.0;
        // The mean sidereal angle at Greenwich in degrees, normalized to 0..360.
        return normalize(280.46061837 + 360.98564736629 * d + t * t * (0.000387933 - t / 38_710_000.0));
    }

    /** Atmospheric refraction to add to a geometric elevation (NOAA's approximation). */
    static double refraction(double elevation) {
        // Near the zenith the correction is taken as 0.
        if (elevation > 85) return 0;
        double tan = Math.tan(elevation * RAD);
        double arcSeconds;
        // Example: at 10 degrees this band gives about 317 arcseconds, or 0.088 degrees. At 0
        // degrees the next band gives 1735 arcseconds, or 0.482 degrees.
        if (elevation > 5) {
            arcSeconds = 58.1 / tan - 0.07 / (tan * tan * tan) + 0.000086 / Math.pow(tan, 5);
        } else if (elevation > -0.575) {
            arcSeconds = 1735 + elevation * (-518.2 + elevation * (103.4 + elevation * (-12.79 + elevation * 0.711)));
        } else {
            // Below −0.575 the tangent is negative, so the result stays positive, e.g. about 0.33
            // degrees at −1.
            arcSeconds = -20.774 / tan;
        }
        return arcSeconds / 3600;
    }

    private static double meanObliquity(double t) {
        // 23 degrees 26 minutes 21.448 seconds, less a slow drift in t, expressed in degrees: t =
        // 0 gives about 23.4393.
        return 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60;
    }

    private static double normalize(double degrees) {
        // Java's % keeps the sign, so −30 stays −30 and becomes 330, while 725 gives 5.
        double d = degrees % 360;
        return d < 0 ? d + 360 : d;
    }

    private static double sin(double degrees) {
        return Math.sin(degrees * RAD);
    }

    private static double cos(double degrees) {
        return Math.cos(degrees * RAD);
    }
}
