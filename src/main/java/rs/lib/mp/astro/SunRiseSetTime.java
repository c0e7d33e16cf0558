/*
 * Finds the rise and set of a body on one local day from a curve: the body's elevation less its
 * event elevation. It samples the curve every ten minutes from local midnight and bisects each
 * first sign change. The public constructor uses the sun at SUNRISE_ELEVATION, and subclasses pass
 * other curves through the package constructor. The whole search runs inside the constructor, so
 * results never change after construction.
 */
package rs.lib.mp.astro;

import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.time.TimeUtils;

/**
 * Sunrise and sunset at a place on one local day, as local times (GMT shifted by the zone); 0 when
 * the sun does not rise or set that day, as in polar day and polar night.
 */
public class SunRiseSetTime {
    /** Elevation of the sun's centre at sunrise and sunset: refraction and the sun's radius below the horizon. */
    public static final double SUNRISE_ELEVATION = -0.8333;

    private static final long STEP = 10 * 60_000L;
    private static final long DAY = 86_400_000L;

    /** The difference between a body's geometric elevation and the one of its event, at a GMT time. */
    interface Curve {
        double at(long gmt);
    }

    protected final EarthPosition position;
    /**
     * Hours from GMT, possibly fractional, e.g. 5.5.
     */
    protected final float timeZone;
    /** Local midnight that starts the day, local ms. */
    protected final long localDay;
    /**
     * 0 means "not found yet" during the search and "none" afterwards.
     */
    private long riseTime;
    private long setTime;
    private boolean alwaysAbove;
    private boolean alwaysBelow;

    /**
     * The day is the local day (in timeZone hours) that holds time, a GMT ms; callers pass the GMT
     * of local midnight.
     */
    public SunRiseSetTime(EarthPosition position, long time, float timeZone) {
        this(position, time, timeZone, sunCurve(position, SUNRISE_ELEVATION));
    }

    SunRiseSetTime(EarthPosition position, long time, float timeZone, Curve curve) {
        this.position = position;
        this.timeZone = timeZone;
        // The local day is fixed from time shifted into the zone. find() shifts the day's start
        // back to GMT before sampling.
        this.localDay = TimeUtils.startOfDay(TimeUtils.gmtToLocal(time, timeZone));
        // Runs last, because the search reads localDay and timeZone.
        find(curve);
    }

    /** Local time of sunrise (the body's rise), 0 when there is none that day. */
    public long getSunriseTime() {
        return riseTime;
    }

    /** Local time of sunset (the body's set), 0 when there is none that day. */
    public long getSunsetTime() {
        return setTime;
    }

    /** True when the sun (the body) stays above its event elevation the whole day. */
    public boolean isPolarDay() {
        return alwaysAbove;
    }

    /** True when the sun (the body) stays below its event elevation the whole day. */
    public boolean isPolarNight() {
        return alwaysBelow;
    }

    public long getLocalDay() {
        return localDay;
    }

    /**
     * Samples the day every 10 minutes and refines each first rise and first set to a second;
     * a rise and a set closer together than the step (a grazing pass) are not seen.
     */
    private void find(Curve curve) {
        long start = TimeUtils.localToGmt(localDay, timeZone);
        long prevTime = start;
        // The midnight sample seeds both flags, so if all samples share one sign exactly one flag
        // ends up set.
        double prev = curve.at(start);
        boolean above = prev >= 0;
        boolean below = prev < 0;
        // Samples from midnight through the next midnight inclusive: 24 × 6 + 1 = 145 values.
        for (long t = start + STEP; t <= start + DAY; t += STEP) {
            double value = curve.at(t);
            above |= value >= 0;
            below |= value < 0;
            // Only the first rise and the first set are kept. A day that starts above, sets and
            // stays below gets a set time, a rise of 0 and neither polar flag.
            if (prev < 0 && value >= 0 && riseTime == 0L) {
                riseTime = TimeUtils.gmtToLocal(refine(curve, prevTime, t, true), timeZone);
            } else if (prev >= 0 && value < 0 && setTime == 0L) {
                setTime = TimeUtils.gmtToLocal(refine(curve, prevTime, t, false), timeZone);
            }
            prev = value;
            prevTime = t;
        }
        // Any crossing makes both flags false, even when a rise or a set is missing.
        alwaysAbove = above && !below;
        alwaysBelow = below && !above;
    }

    /** Bisects [a, b], which holds one crossing, to a second. */
    private static long refine(Curve curve, long a, long b, boolean rising) {
        // Invariant: a lies before the crossing and b after it. A 600,000 ms interval halves ten
        // times, down to about 586 ms, before the loop stops.
        while (b - a > 1000L) {
            long m = (a + b) / 2;
            boolean isAbove = curve.at(m) >= 0;
            // For a rise, a midpoint at or above zero means the crossing is at or before it, so b
            // moves in. For a set the test flips.
            if (isAbove == rising) b = m;
            else a = m;
        }
        return (a + b) / 2;
    }

    static Curve sunCurve(EarthPosition p, double elevation) {
        // Three slots are enough, as sun() writes three values. These arrays are shared by every
        // evaluation of this curve.
        double[] body = new double[3];
        double[] sky = new double[2];
        return gmt -> {
            double jd = SunPositionCalc.julianDay(gmt);
            SunPositionCalc.sun(jd, body);
            SunPositionCalc.horizontal(jd, body[0], body[1], p.getLatitude(), p.getLongitude(), sky);
            // The targets are fixed elevations, so the elevation here stays airless, with no
            // refraction added.
            return sky[0] - elevation;
        };
    }

    @Override
    public String toString() {
        return "day=" + TimeUtils.formatDate(localDay) + ", rise=" + format(riseTime) + ", set=" + format(setTime)
                + (alwaysAbove ? ", polar day" : "") + (alwaysBelow ? ", polar night" : "");
    }

    private static String format(long time) {
        return time == 0L ? "none" : TimeUtils.formatDateTime(time);
    }
}
