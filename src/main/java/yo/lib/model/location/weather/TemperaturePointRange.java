/*
 * Holds a min and a max temperature point. expand2 grows them one reading at a time, and
 * toLocalTime then shifts both times into local time.
 */
package yo.lib.model.location.weather;

import rs.lib.mp.time.TimeUtils;
import rs.lib.time.TemperaturePoint;

/**
 * The lowest and the highest temperature over a span of time, each with its time; null while unknown.
 */
public final class TemperaturePointRange {
    public TemperaturePoint min;
    public TemperaturePoint max;

    public TemperaturePointRange(TemperaturePoint min, TemperaturePoint max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Widens the range to take the temperature at time; NaN is ignored. A tie keeps the earlier
     * point. New points are made, so a range whose min and max are one object stays correct.
     */
    public void expand2(long time, float value) {
        if (Float.isNaN(value)) return;
        // The first reading sets min and max as two separate points. After that, readings 5, 3 and
        // 8 give min 3 and max 8, each with its own time.
        if (min == null || value < min.value) min = new TemperaturePoint(time, value);
        if (max == null || value > max.value) max = new TemperaturePoint(time, value);
    }

    /** Shifts the points' times from GMT to local time in timeZone hours. */
    public void toLocalTime(float timeZone) {
        // oldMin keeps the min's identity: if max was the same object, it is pointed at the new
        // min, so the two stay one object after the shift.
        TemperaturePoint oldMin = min;
        if (min != null) min = new TemperaturePoint(TimeUtils.gmtToLocal(min.time, timeZone), min.value);
        if (max != null) max = max == oldMin ? min : new TemperaturePoint(TimeUtils.gmtToLocal(max.time, timeZone), max.value);
    }

    @Override
    public String toString() {
        return "min=" + min + ", max=" + max;
    }
}
