/*
 * Runs doRun on the worker thread controller, where subclasses fill result, then posts the outcome
 * back to the task's own thread controller to call done or errorFinish.
 */
package rs.lib.mp.disk;

import rs.lib.mp.RsError;
import rs.lib.mp.Threads;
import rs.lib.mp.task.Task2;

/**
 * Runs doRun() on the worker thread and finishes on the thread that created the task; an
 * exception thrown by doRun() ends it with an error.
 */
public abstract class WorkerTask<T> extends Task2 {
    protected T result;

    protected abstract void doRun() throws Exception;

    public T getResult() {
        return result;
    }

    @Override
    protected void doStart() {
        Threads.getWorkerThreadController().post(() -> {
            Exception failure = null;
            try {
                doRun();
            } catch (Exception e) {
                failure = e;
            }
            final Exception error = failure;
            getThreadController().post(() -> {
                // A finish that came while doRun ran wins, and the late outcome is dropped, so the
                // task never finishes twice.
                if (isFinished()) return;
                if (error != null) errorFinish(new RsError("error", error, "Disk error"));
                else done();
            });
        });
    }
}
