/*
 * Tracks which local day a Moment shows and reports when it changes. The constructor records the
 * day, listens to the moment's onChange and posts a check for the next local midnight. check()
 * posts itself again and dispatches only when getLocalDay() differs from the day last seen. Setter
 * calls on the moment reach the monitor only once Moment.apply() dispatches. dispose() ends both
 * triggers and drops the listeners.
 */
package rs.lib.time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.TimeUtils;

/**
 * Watches a moment's local day and dispatches onChange when it changes: when the moment is changed
 * (on its onChange) and, for a live moment, when local midnight passes. The midnight check runs on
 * the Looper of the thread that created the monitor (the main Looper when that thread has none).
 */
public final class DateChangeMonitor {
    /** Checks a little after midnight, so the clock is surely on the new day. */
    private static final long MIDNIGHT_MARGIN = 100L;

    public final Signal<Event> onChange = new Signal<>();

    private final Moment moment;
    private final Handler handler;
    private final Runnable midnight = this::check;
    /**
     * Kept in a field, so dispose() removes the same listener instance that the constructor added.
     */
    private final EventListener<Event> onMomentChange = e -> check();
    private long day;
    private boolean isDisposed;

    public DateChangeMonitor(Moment moment) {
        this.moment = moment;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.day = moment.getLocalDay();
        moment.onChange.add(onMomentChange);
        schedule();
    }

    /** The local day last seen, local midnight ms. */
    public long getDay() {
        return day;
    }

    public void dispose() {
        isDisposed = true;
        handler.removeCallbacks(midnight);
        moment.onChange.remove(onMomentChange);
        onChange.removeAll();
    }

    private void check() {
        if (isDisposed) return;
        // Reschedules before comparing, so every moment change, even one that keeps the day, sets
        // the midnight post again, for example after going live or changing zone.
        schedule();
        long value = moment.getLocalDay();
        if (value == day) return;
        day = value;
        Event e = new Event("change");
        e.target = this;
        onChange.dispatch(e);
    }

    private void schedule() {
        handler.removeCallbacks(midnight);
        // This comes after removeCallbacks, so a moment that stopped being live loses its pending
        // midnight post.
        if (isDisposed || !moment.isLive()) return;
        long local = moment.getLocalTimeMs();
        long next = TimeUtils.startOfDay(local) + 86_400_000L;
        // At local 23:59:00 this posts after 60 000 + 100 ms.
        handler.postDelayed(midnight, next - local + MIDNIGHT_MARGIN);
    }
}
