/*
 * doStart hands the factory call to the other thread. There the inner task is made, given a finish
 * listener and started. Its finish is posted back home and mapped to an error finish, a cancel or
 * done. The inner task is kept in a field that only posted code touches.
 */
package rs.lib.mp.task;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.thread.ThreadController;

/**
 * Runs a task on another thread: the factory makes it there and starts it, and this task finishes
 * with it, with its error, back on its own thread.
 */
public class ThreadTask extends Task2 {
    private final ThreadController thread;
    private final Function0<Task> factory;
    private Task task;

    public ThreadTask(ThreadController thread, Function0<Task> factory) {
        this.thread = thread;
        this.factory = factory;
    }

    @Override
    protected void doStart() {
        // Captured before posting, so the inner task's finish can be posted back to this task's
        // thread from the other one.
        ThreadController home = getThreadController();
        thread.post(() -> {
            task = factory.invoke();
            // The listener is added before start(), so a finish that happens inside start() is
            // still seen.
            task.onFinishSignal.add(e -> home.post(() -> {
                // This task may already have finished, for example by being cancelled, before the
                // inner finish arrives; that late finish is dropped.
                if (isFinished()) return;
                if (task.getError() != null) errorFinish(task.getError());
                else if (task.isCancelled()) cancel();
                else done();
            }));
            task.start();
        });
    }

    @Override
    protected void doCancel() {
        // Posted to the same thread as doStart's work, so the cancel runs after the factory has
        // set task. If doStart never ran, task is null and nothing is cancelled.
        thread.post(() -> {
            if (task != null) task.cancel();
        });
    }
}
