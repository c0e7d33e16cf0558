package rs.lib.mp;

import android.os.HandlerThread;
import android.os.Looper;

import rs.lib.mp.thread.ThreadController;

/**
 * The program's threads: the main (MP) thread is Android's main Looper, background work runs on
 * one worker thread.
 */
public final class Threads {
    private static ThreadController main;
    private static ThreadController worker;

    private Threads() {
    }

    public static synchronized ThreadController getMpThreadController() {
        if (main == null) main = new ThreadController(Looper.getMainLooper());
        return main;
    }

    public static ThreadController getMainThreadController() {
        return getMpThreadController();
    }

    public static ThreadController main() {
        return getMpThreadController();
    }

    /** The controller of the calling thread, null when it is neither the main nor the worker. */
    public static ThreadController current() {
        if (getMpThreadController().isThread()) return main;
        return worker != null && worker.isThread() ? worker : null;
    }

    /** The controller of the calling thread: the main one, else the worker. */
    public static ThreadController getThreadController() {
        ThreadController main = getMpThreadController();
        return main.isThread() ? main : getWorkerThreadController();
    }

    public static synchronized ThreadController getWorkerThreadController() {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("worker");
            thread.start();
            worker = new ThreadController(thread.getLooper());
        }
        return worker;
    }
}
