/*
 * Holds two floats with value equality, so positions can be compared and used as map keys. The
 * constructor takes the numbers as given, with no range checks.
 */
package rs.lib.mp.geo;

/**
 * A place on the Earth: latitude and longitude in degrees, north and east positive. Immutable.
 */
public final class EarthPosition {
    private final float latitude;
    private final float longitude;

    public EarthPosition(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    /** The position is immutable, so a copy is equal to it and interchangeable with it. */
    public EarthPosition copy() {
        return new EarthPosition(latitude, longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EarthPosition)) return false;
        EarthPosition p = (EarthPosition) o;
        // Float.compare is used instead of == so that equality matches Float.hashCode: NaN equals
        // NaN, while 0.0 and -0.0 differ.
        return Float.compare(latitude, p.latitude) == 0 && Float.compare(longitude, p.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Combines both hashes, so positions that are equal by the rule in equals always hash
        // alike.
        return 31 * Float.hashCode(latitude) + Float.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "latitude=" + latitude + ", longitude=" + longitude;
    }
}
