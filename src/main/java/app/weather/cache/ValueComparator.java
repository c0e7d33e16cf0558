/*
 * Unlike Float.compare, which ranks NaN above every number, this puts NaN first: compare(NaN, -5)
 * is -1 and two NaNs compare equal.
 */
package app.weather.cache;

/**
 * Orders float readings with NaN (no reading) below every number.
 */
public final class ValueComparator {
    private ValueComparator() {
    }

    public static int compare(float a, float b) {
        if (Float.isNaN(a)) return Float.isNaN(b) ? 0 : -1;
        if (Float.isNaN(b)) return 1;
        return Float.compare(a, b);
    }
}
