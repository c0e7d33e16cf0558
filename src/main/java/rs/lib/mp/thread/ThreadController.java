/*
 * Wraps a Looper and a Handler bound to it. Every post variant goes through that handler, so work
 * runs on the looper's thread in the order it was posted. The Function0 overloads wrap the Kotlin
 * function in a new Runnable. execute is the only method that can run work inline, and it does so
 * only when already on the thread.
 */
package rs.lib.mp.thread;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * One thread with a Looper: posts work to it and checks that callers run on it.
 */
public class ThreadController {
    /** The main thread's controller. */
    public static final ThreadController main = new ThreadController(Looper.getMainLooper());

    private final Looper looper;
    private final Handler handler;

    public ThreadController(Looper looper) {
        this.looper = looper;
        this.handler = new Handler(looper);
    }

    public Looper getLooper() {
        return looper;
    }

    public boolean isThread() {
        // Looper.myLooper() is null on a thread without a looper, so this returns false there.
        return Looper.myLooper() == looper;
    }

    /**
     * Compares against the main looper, not this controller's looper.
     */
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public void post(Function0<Unit> f) {
        // Each call posts a fresh wrapper, so there is no Runnable to hand to remove() later.
        handler.post(f::invoke);
    }

    /** Runs now when called on this thread, else posts. */
    public void execute(Runnable r) {
        // Running inline puts r ahead of any work already posted to this thread.
        if (isThread()) r.run();
        else post(r);
    }

    public void runInMain(Runnable r) {
        execute(r);
    }

    public void postDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    public void remove(Runnable r) {
        // Removes only pending posts of this same Runnable instance, delayed ones included.
        handler.removeCallbacks(r);
    }

    /** Throws when the caller is on another thread. */
    public void checkThread() {
        if (!isThread()) {
            // The message names both the expected thread and the current one.
            throw new IllegalStateException("wrong thread, expected " + looper.getThread().getName()
                + ", running " + Thread.currentThread().getName());
        }
    }

    public void assertThread() {
        checkThread();
    }

    /** Posts the call; the names the screens use for post. */
    public void runLater(Function0<Unit> f) {
        post(f);
    }

    public void enqueue(Function0<Unit> f) {
        post(f);
    }

    public void queue(Function0<Unit> f) {
        post(f);
    }

    public void postDelayed(Function0<Unit> f, long delayMs) {
        handler.postDelayed(f::invoke, delayMs);
    }

    /** Ends the thread's looper once its queued work is done; the main looper is never ended. */
    public void stop(boolean wait) {
        // Once the looper has quit, later posts to its handler are not run.
        if (looper != Looper.getMainLooper()) looper.quitSafely();
    }

    public void queueEvent(Runnable r) {
        post(r);
    }

    public void queueEvent(Function0<Unit> f) {
        post(f);
    }

    public void queueFunction(Function0<Unit> f) {
        post(f);
    }

    /** Stops the thread for good (the main screen's render thread when it goes). */
    public void dispose(boolean wait) {
        stop(wait);
    }
}
