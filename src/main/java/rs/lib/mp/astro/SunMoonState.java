/*
 * Holds one snapshot of the sun and the moon: two mutable positions and three moon values, all
 * unknown (NaN or false) at start. Calculators fill it in place. clear() returns it to unknown,
 * and assign() copies the values of another snapshot.
 */
package rs.lib.mp.astro;

import java.util.Locale;

/**
 * The sun and the moon as seen from a place at one time: their positions and the moon's phase.
 */
public final class SunMoonState {
    /** The sun's centre, apparent (refraction included). */
    public final Position sunPosition = new Position();
    /** The moon's centre, topocentric and apparent (parallax and refraction included). */
    public final Position moonPosition = new Position();
    /** The moon's age as a fraction of the synodic month: 0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter. */
    public double moonPhase = Double.NaN;
    /** The lit fraction of the moon's disc, 0 to 1. */
    public double moonIllumination = Double.NaN;
    /** True from new moon to full moon (waxing). */
    public boolean isMoonGrowing;

    /** The sun's elevation in degrees, so that Kotlin reads state.altitude. */
    public double getAltitude() {
        // NaN until a calculator has filled the sun position.
        return sunPosition.elevation;
    }

    /** Back to unknown (NaN) values. */
    public void clear() {
        // Resets the existing Position objects instead of replacing them, since both fields are
        // final.
        sunPosition.set(Double.NaN, Double.NaN);
        moonPosition.set(Double.NaN, Double.NaN);
        moonPhase = Double.NaN;
        moonIllumination = Double.NaN;
        // After clear(), false reads the same as waning, so check moonPhase for NaN to tell the
        // state is unknown.
        isMoonGrowing = false;
    }

    public void assign(SunMoonState other) {
        // Copies numbers, not Position references, so the two states stay independent afterwards.
        sunPosition.set(other.sunPosition.elevation, other.sunPosition.azimuth);
        moonPosition.set(other.moonPosition.elevation, other.moonPosition.azimuth);
        moonPhase = other.moonPhase;
        moonIllumination = other.moonIllumination;
        isMoonGrowing = other.isMoonGrowing;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point a dot, and unknown values print as NaN.
        return "sun: " + sunPosition + "\nmoon: " + moonPosition
                + String.format(Locale.US, "\nmoonPhase=%.3f, moonIllumination=%.3f, isMoonGrowing=%b",
                moonPhase, moonIllumination, isMoonGrowing);
    }

    /** A body's place in the sky in degrees: elevation above the horizon, azimuth clockwise from north. */
    public static final class Position {
        public double elevation = Double.NaN;
        public double azimuth = Double.NaN;

        /** The elevation, so that Kotlin reads position.altitude. */
        public double getAltitude() {
            return elevation;
        }

        /**
         * Sets both fields in one call, so callers update a position as a pair.
         */
        public void set(double elevation, double azimuth) {
            this.elevation = elevation;
            this.azimuth = azimuth;
        }

        @Override
        public String toString() {
            // Three decimals, e.g. "elevation=12.346, azimuth=181.000".
            return String.format(Locale.US, "elevation=%.3f, azimuth=%.3f", elevation, azimuth);
        }
    }
}
