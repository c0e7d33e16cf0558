/*
 * Set the end value, duration and interpolator, then call start; it reads the property's live
 * value as the starting point, so a restart mid-tween goes on without a jump. Each step writes the
 * interpolated value and reposts itself until the elapsed fraction reaches 1, then notifies
 * listeners once. Starting again first cancels the running tween, whose listeners hear its end.
 */
package rs.lib.animator;

import android.animation.TimeInterpolator;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;

import rs.lib.mp.thread.ThreadController;

/**
 * Tweens a long property of a target (its getter and setter found by reflection) from its value at
 * start to the end value, one step a frame (16 ms) on the thread that created it. A target with an
 * apply() (a model that dispatches its changes on apply) is applied after each step.
 */
public class ObjectAnimator extends Animator {
    private static final long FRAME_MS = 16;
    private final Object target;
    private final Method getter;
    private final Method setter;
    private Method apply;
    private final ThreadController thread = new ThreadController(Looper.myLooper());
    private TimeInterpolator interpolator;
    private long startValue, endValue, duration, startTime;
    private boolean running;
    private final Runnable step = this::step;

    private ObjectAnimator(Object target, String property) {
        this.target = target;
        String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            // E.g. "time" becomes getTime and setTime; the setter must take exactly the getter's
            // return type.
            getter = target.getClass().getMethod("get" + name);
            setter = target.getClass().getMethod("set" + name, getter.getReturnType());
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no property " + property + " on " + target.getClass(), e);
        }
        try {
            // apply is optional; without it, steps skip that call.
            apply = target.getClass().getMethod("apply");
        } catch (NoSuchMethodException e) {
            apply = null;
        }
    }

    public static ObjectAnimator create(Object target, String property) {
        return new ObjectAnimator(target, property);
    }

    public void setInterpolator(TimeInterpolator value) {
        interpolator = value;
    }

    public void setEndValue(long value) {
        endValue = value;
    }

    public void setDuration(long ms) {
        duration = ms;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        cancel();
        startValue = ((Number) invoke(getter)).longValue();
        startTime = SystemClock.uptimeMillis();
        running = true;
        thread.post(step);
    }

    /** Stops where the tween is; the listeners hear the end. */
    public void cancel() {
        // start calls this, so listeners hear an end only if a tween was really interrupted.
        if (!running) return;
        running = false;
        thread.remove(step);
        dispatchEnd();
    }

    private void step() {
        if (!running) return;
        // A zero or negative duration jumps straight to the end; e.g. a 300 ms duration with 120
        // ms gone gives f = 0.4.
        float f = duration <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - startTime) / (float) duration);
        float k = interpolator == null ? f : interpolator.getInterpolation(f);
        // E.g. from 100 to 200 with k 0.4, the value set is 140; an overshooting interpolator can
        // take the value past the end.
        invoke(setter, startValue + Math.round((endValue - startValue) * (double) k));
        if (apply != null) invoke(apply);
        if (f < 1) {
            thread.postDelayed(step, FRAME_MS);
            return;
        }
        // Cleared before the dispatch, so a listener may call start again for a fresh run.
        running = false;
        dispatchEnd();
    }

    private Object invoke(Method m, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
