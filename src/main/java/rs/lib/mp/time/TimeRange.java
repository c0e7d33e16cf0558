/*
 * Holds two mutable bounds with no check between them. When start is after end, contains() is
 * false for every time.
 */
package rs.lib.mp.time;

/**
 * A span of time in ms from start to end, both ends included.
 */
public class TimeRange {
    private long start;
    private long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean contains(long t) {
        // Both bounds count, so contains(start) and contains(end) are both true.
        return t >= start && t <= end;
    }

    @Override
    public String toString() {
        // A NaN bound (0) shows as "NaN", through formatDateTime.
        return "[" + TimeUtils.formatDateTime(start) + ", " + TimeUtils.formatDateTime(end) + "]";
    }
}
