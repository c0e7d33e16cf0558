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

    public static synchronized ThreadController getWorkerThreadController() {
        if (worker == null) {
            HandlerThread thread = new HandlerThread("worker");
            thread.start();
            worker = new ThreadController(thread.getLooper());
        }
        return worker;
    }
}
