package rs.lib.mp.thread;

import rs.lib.mp.disk.WorkerTask;

/** A task whose doRun() runs on the worker thread; it finishes on the thread that created it. */
public abstract class BackgroundTask extends WorkerTask<Object> {
}
