/*
 * Picks one elevation curve by type and lets SunRiseSetTime search the day for its crossings. Both
 * sun types share sunCurve with different target elevations. The moon gets its own curve from the
 * moon series, so one class serves all three events.
 */
package rs.lib.mp.astro;

import rs.lib.mp.geo.EarthPosition;

/**
 * A rise/set pair on one local day chosen by type: sunrise and sunset, the human dark (civil
 * twilight: the sun 6 degrees below the horizon), or moonrise and moonset. The getters of
 * SunRiseSetTime give the morning and evening times (for the moon its rise and set), local ms.
 */
public final class SkyEventTime extends SunRiseSetTime {
    public static final String SUN_RISE_SET = "sunRiseSet";
    public static final String HUMAN_DARK = "humanDark";
    public static final String MOON_RISE_SET = "moonRiseSet";
    /** Elevation of the sun's centre at the end and start of civil twilight. */
    public static final double HUMAN_DARK_ELEVATION = -6;

    private final String type;

    /** time: a GMT ms in the local day (callers pass the GMT of local midnight); timeZone in hours. */
    public SkyEventTime(EarthPosition position, long time, float timeZone, String type) {
        // curve() runs before the superclass constructor, which searches the day at once, so an
        // unknown type throws here before any search.
        super(position, time, timeZone, curve(position, type));
        // Set after the search, which does not read it.
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private static Curve curve(EarthPosition p, String type) {
        if (SUN_RISE_SET.equals(type)) return sunCurve(p, SUNRISE_ELEVATION);
        if (HUMAN_DARK.equals(type)) return sunCurve(p, HUMAN_DARK_ELEVATION);
        if (MOON_RISE_SET.equals(type)) return moonCurve(p);
        throw new IllegalArgumentException("Unknown sky event type: " + type);
    }

    /**
     * The moon's centre rises at a geocentric elevation of 0.7275 parallax - 0.5667 degrees
     * (Meeus): parallax lifts the horizon, refraction lowers it.
     */
    private static Curve moonCurve(EarthPosition p) {
        double[] body = new double[5];
        double[] sky = new double[2];
        // Every evaluation reuses the two captured arrays, so one curve must not be evaluated from
        // two threads at once.
        return gmt -> {
            double jd = SunPositionCalc.julianDay(gmt);
            SunPositionCalc.moon(jd, body);
            SunPositionCalc.horizontal(jd, body[0], body[1], p.getLatitude(), p.getLongitude(), sky);
            // Example: a parallax of 0.95 gives an event elevation of 0.7275 × 0.95 − 0.5667 ≈
            // 0.124. The curve is therefore zero when the geometric elevation is about 0.124
            // degrees.
            return sky[0] - (0.7275 * body[2] - 0.5667);
        };
    }

    @Override
    public String toString() {
        return "type=" + type + ", " + super.toString();
    }
}
