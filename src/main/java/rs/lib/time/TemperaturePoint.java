/*
 * An immutable pair of a time in ms and a temperature, which toString() prints through
 * TimeUtils.formatDateTime().
 */
package rs.lib.time;

import rs.lib.mp.time.TimeUtils;

/**
 * A temperature (degrees Celsius) at a time in ms, GMT or local as its owner says.
 */
public final class TemperaturePoint {
    public final long time;
    public final float value;

    public TemperaturePoint(long time, float value) {
        this.time = time;
        this.value = value;
    }

    @Override
    public String toString() {
        return value + " at " + TimeUtils.formatDateTime(time);
    }
}
