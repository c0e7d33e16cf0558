/*
 * Repeats a callback on the Android main thread. start() posts the tick Runnable after the delay.
 * Each tick counts itself, posts the next tick unless repeatCount is reached, and then dispatches
 * onTick. stop() and reset() remove the pending post, so no further tick runs until start().
 */
package rs.lib.mp.time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * A timer on the Android main Looper: once started, onTick fires every delay ms, repeatCount
 * times (0 means until stopped). When the last tick fires the timer is already not running.
 */
public class Timer {
    private final Signal<Event> onTick = new Signal<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable is used for every post, so removeCallbacks(tick) finds whichever tick is
     * pending.
     */
    private final Runnable tick = this::tick;
    private long delay;
    private int repeatCount;
    /**
     * stop() leaves this count as it is, so with repeatCount 3, two ticks, stop() and start() give
     * one more tick and then the timer ends.
     */
    private int currentCount;
    private boolean running;

    public Timer(long delay) {
        this(delay, 0);
    }

    public Timer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public Signal<Event> getOnTick() {
        return onTick;
    }

    /**
     * Returns the same Signal as getOnTick(), so both names reach one listener list.
     */
    public Signal<Event> getTickSignal() {
        return onTick;
    }

    /** Sets the delay; a running timer restarts its wait with it. */
    public void setDelay(long delay) {
        this.delay = delay;
        // schedule() drops the pending tick first, so the full new delay counts from now and not
        // from the last tick.
        if (running) schedule();
    }

    public long getExecutionPeriod() {
        return delay;
    }

    public void setExecutionPeriod(long delay) {
        setDelay(delay);
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts ticking; no-op while running. A timer that made all its ticks starts a new count. */
    public void start() {
        if (running) return;
        // Only a finished count is zeroed. With repeatCount 3 and currentCount 3, start() fires
        // three fresh ticks, while a count of 2 left by stop() is kept.
        if (repeatCount > 0 && currentCount >= repeatCount) currentCount = 0;
        running = true;
        schedule();
    }

    /** Stops ticking and keeps the tick count. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** Stops ticking and zeroes the tick count. */
    public void reset() {
        stop();
        currentCount = 0;
    }

    /** Stops and drops all listeners. */
    public void dispose() {
        stop();
        onTick.removeAll();
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        // A negative delay is clamped to 0, which runs the tick on the Looper's next pass.
        handler.postDelayed(tick, Math.max(0L, delay));
    }

    private void tick() {
        if (!running) return;
        currentCount++;
        // On the last tick, running turns false before dispatch, so a listener sees isRunning()
        // false and may call start() for a new count. On other ticks, the next tick is posted
        // before dispatch, so a listener's stop() removes it.
        if (repeatCount > 0 && currentCount >= repeatCount) running = false;
        else schedule();
        Event e = new Event("tick");
        e.target = this;
        onTick.dispatch(e);
    }
}
