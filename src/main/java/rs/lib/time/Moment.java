/*
 * Holds the time at which a location is viewed. The moment is either live, following TimeUtils'
 * clock in the location's zone, or fixed at a local time, which may be marked as a whole day or
 * given a day part. Each mutator compares against the current state and sets changed only on a
 * real change. apply() turns changed into one onChange dispatch and clears it, so several setters
 * in a row give one event. Getters derive GMT and day values from localTime and timeZone on every
 * call.
 */
package rs.lib.time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.TimeUtils;

/**
 * The observed time of a location: either live (following the clock) or a chosen local time or
 * local day, with the location's time zone in hours. Setters only record a change; apply()
 * dispatches onChange once for all changes since the previous apply().
 */
public class Moment {
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 86_400_000L;

    public final Signal<Event> onChange = new Signal<>();

    /**
     * Hours as a float, so half-hour zones such as 5.5 fit.
     */
    private float timeZone;
    private boolean live = true;
    /** The chosen local time when not live. */
    private long localTime;
    /**
     * Set only by setLocalDay(); localTime then sits at noon of that day.
     */
    private boolean wholeDay;
    private String dayPart;
    /**
     * Pending-change flag: mutators set it, and apply() and copy() clear it.
     */
    private boolean changed;

    public Moment() {
    }

    public Moment(float timeZone) {
        this.timeZone = timeZone;
    }

    // The time zone

    /** Hours east of GMT, e.g. 1 or -8 or 5.5; NaN counts as 0. */
    public float getTimeZone() {
        return timeZone;
    }

    /** A moment that is not live keeps its local (wall clock) time in the new zone. */
    public void setTimeZone(float timeZone) {
        // Float.compare counts NaN as equal to NaN, so setting NaN twice records one change.
        if (Float.compare(this.timeZone, timeZone) == 0) return;
        // For a fixed moment localTime stays, so getTimeMs() moves: local 12:00 is GMT 11:00 at
        // zone 1 and GMT 10:00 at zone 2.
        this.timeZone = timeZone;
        changed = true;
    }

    // Live

    public boolean isLive() {
        return live;
    }

    /** Follows the clock from now on. */
    public void goLive() {
        if (live) return;
        // Whole-day mode and day part are cleared, while localTime is kept but unused until the
        // next fixed choice.
        live = true;
        wholeDay = false;
        dayPart = null;
        changed = true;
    }

    /** Same as isLive(). */
    public boolean isNow() {
        return live;
    }

    /** For a live moment, records that the clock has moved (or TimeUtils' debug time was set), so apply() dispatches. */
    public void updateTime() {
        if (live) changed = true;
    }

    // The time

    /** The moment as GMT ms: the clock when live. */
    public long getTimeMs() {
        return live ? TimeUtils.now() : TimeUtils.localToGmt(localTime, timeZone);
    }

    /** The moment as local ms (GMT shifted by the zone): the clock's local time when live. */
    public long getLocalTimeMs() {
        return live ? TimeUtils.localNow(timeZone) : localTime;
    }

    /** Chooses a local time, which ends live mode and whole-day mode. */
    public void setLocalTimeMs(long localTime) {
        // Nothing changes when the moment already is exactly this plain time, so no event is
        // queued.
        if (!live && !wholeDay && dayPart == null && this.localTime == localTime) return;
        live = false;
        wholeDay = false;
        dayPart = null;
        this.localTime = localTime;
        changed = true;
    }

    /** Same as getLocalTimeMs(). */
    public long getLocalTime() {
        return getLocalTimeMs();
    }

    /** Same as setLocalTimeMs(). */
    public void setLocalTime(long localTime) {
        setLocalTimeMs(localTime);
    }

    /** Same as getLocalTimeMs(), the clock time to show. */
    public long getTimeMillis() {
        return getLocalTimeMs();
    }

    // The day

    /** Local midnight of the moment's day, local ms. */
    public long getLocalDay() {
        return TimeUtils.startOfDay(getLocalTimeMs());
    }

    /** Chooses a whole local day (any local ms in it); its time is then local noon. Ends live mode. */
    public void setLocalDay(long localDay) {
        // For example, 15:30 on some day becomes 12:00 of that day. Any ms in the day gives the
        // same noon, so choosing the same day again is a no-op.
        long noon = TimeUtils.startOfDay(localDay) + 12 * HOUR;
        if (!live && wholeDay && dayPart == null && localTime == noon) return;
        live = false;
        wholeDay = true;
        dayPart = null;
        localTime = noon;
        changed = true;
    }

    /** True when a whole day was chosen with setLocalDay(). */
    public boolean isWholeDay() {
        return wholeDay;
    }

    /** A named part of a chosen day ("morning", "evening"...), null when none was chosen. */
    public String getDayPart() {
        return dayPart;
    }

    /** Chooses a part of the moment's day; null clears it. Ends live mode. */
    public void setDayPart(String dayPart) {
        if (dayPart == null ? this.dayPart == null : dayPart.equals(this.dayPart)) return;
        // Choosing a part of a live moment freezes the current local time as the chosen time.
        // Whole-day mode stays as it was, and clearing the part with null does not go back to
        // live.
        if (dayPart != null && live) {
            localTime = getLocalTimeMs();
            live = false;
        }
        this.dayPart = dayPart;
        changed = true;
    }

    /** Local midnight that starts the moment's day, local ms. */
    public long getStart() {
        return getLocalDay();
    }

    /** Local midnight that ends the moment's day (the next day's start), local ms. */
    public long getEnd() {
        return getLocalDay() + DAY;
    }

    /** True when the moment's day is the location's local today. */
    public boolean isToday() {
        return TimeUtils.deltaDays(getLocalTimeMs(), TimeUtils.localNow(timeZone)) == 0L;
    }

    /** True when the moment's day is the location's local tomorrow. */
    public boolean isTomorrow() {
        return TimeUtils.deltaDays(getLocalTimeMs(), TimeUtils.localNow(timeZone)) == 1L;
    }

    // Changes

    /** Records a change, so the next apply() dispatches even when no field changed. */
    public void invalidate() {
        changed = true;
    }

    /** Dispatches onChange when anything changed since the previous apply(). */
    public void apply() {
        if (!changed) return;
        changed = false;
        Event e = new Event("change");
        e.target = this;
        onChange.dispatch(e);
    }

    /** Takes the other moment's zone and time; the change is dispatched by apply(). */
    public void assign(Moment other) {
        // An equal moment leaves changed as it was, so assigning the same state queues no event.
        if (equals(other)) return;
        timeZone = other.timeZone;
        live = other.live;
        localTime = other.localTime;
        wholeDay = other.wholeDay;
        dayPart = other.dayPart;
        changed = true;
    }

    public Moment copy() {
        Moment m = new Moment();
        m.assign(this);
        // assign() marked the copy changed, and clearing it lets the copy start with nothing to
        // apply. The copy has its own onChange with no listeners.
        m.changed = false;
        return m;
    }

    /** Moments are equal when they stand for the same time: both live, or the same chosen time, in the same zone. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Moment)) return false;
        Moment m = (Moment) o;
        if (Float.compare(timeZone, m.timeZone) != 0 || live != m.live) return false;
        // Live moments match on zone alone; their leftover localTime, wholeDay and dayPart are
        // ignored.
        if (live) return true;
        return localTime == m.localTime && wholeDay == m.wholeDay
                && (dayPart == null ? m.dayPart == null : dayPart.equals(m.dayPart));
    }

    @Override
    public int hashCode() {
        int h = Float.hashCode(timeZone) * 31 + (live ? 1 : 0);
        // Follows equals(): a live moment hashes only zone and live. dayPart is left out, which
        // still gives equal moments equal hashes.
        return live ? h : (h * 31 + Long.hashCode(localTime)) * 31 + (wholeDay ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(live ? "live" : wholeDay ? "day" : "time");
        s.append(", local=").append(TimeUtils.formatDateTime(getLocalTimeMs()));
        s.append(", timeZone=").append(timeZone);
        if (dayPart != null) s.append(", dayPart=").append(dayPart);
        return s.toString();
    }
}
