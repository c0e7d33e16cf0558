/*
 * Immutable snapshot stamped with its creation time, which isUpToDate() compares with the clock.
 */
package yo.host.ui.location.organizer.weather;

/** A row's current weather: the formatted temperature and its icon, fresh for 30 minutes. */
public final class WeatherEntry {
    public static final long MAX_AGE_MS = 30 * 60 * 1000L;
    public final String temperature;
    public final int iconResId;
    private final long time;

    public WeatherEntry(String temperature, int iconResId, long time) {
        this.temperature = temperature;
        this.iconResId = iconResId;
        this.time = time;
    }

    public boolean isUpToDate() {
        // MAX_AGE_MS is 1,800,000: an entry 1,799,999 ms old is fresh, and one 1,800,000 ms old is
        // not.
        return System.currentTimeMillis() - time < MAX_AGE_MS;
    }
}
