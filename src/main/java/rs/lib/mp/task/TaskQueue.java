/*
 * Each child is kept with its canFail and successive flags, and all children share one finish
 * listener. Every child finish walks the list again: it starts whatever has become ready, then
 * checks whether every child has finished. The launched flag separates two cases. Children added
 * before doStart are started by doStart. Children added later are posted to the queue's thread.
 * isRunning() is checked before each step, so nothing starts and done() is not called once an
 * error or a cancel has ended the queue.
 */
package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * Runs its children and finishes when all of them have. A child added "parallel" (the default)
 * starts as soon as the queue runs; a "successive" child waits until every child added before it
 * has finished. A child's error ends the queue with that error unless the child was added as one
 * that can fail. Children that are already running are only waited for; a child added while the
 * queue runs starts on the next pass of the queue's thread.
 */
public class TaskQueue extends Task2 {
    public static final String PARALLEL = "parallel";
    public static final String SUCCESSIVE = "successive";

    /**
     * One entry per add() call; the flags are fixed when the child is added.
     */
    private static final class Child {
        final Task task;
        final boolean canFail;
        final boolean successive;

        Child(Task task, boolean canFail, boolean successive) {
            this.task = task;
            this.canFail = canFail;
            this.successive = successive;
        }
    }

    /**
     * Entries are never removed, so finished children stay in the list and are skipped by the
     * start and finish checks.
     */
    private final List<Child> children = new ArrayList<>();
    /** Children added in doInit wait until the queue's doStart. */
    private boolean launched;

    /**
     * A single listener instance is added to every child, so remove() finds it by identity on each
     * one.
     */
    private final EventListener<Event> childFinish = e -> onChildFinish(((TaskEvent) e).getTask());

    public void add(Task task) {
        add(task, false, PARALLEL);
    }

    public void add(Task task, boolean canFail) {
        add(task, canFail, PARALLEL);
    }

    public void add(Task task, boolean canFail, String mode) {
        // Adding to a queue that has already finished throws instead of being ignored.
        if (isFinished()) throw new IllegalStateException("queue finished, " + this);
        // Only the exact SUCCESSIVE string makes a child successive; any other mode, including
        // null, counts as parallel.
        children.add(new Child(task, canFail, SUCCESSIVE.equals(mode)));
        task.onFinishSignal.add(childFinish);
        if (launched) {
            // A child added to a running queue starts on the queue thread's next pass, so its
            // owner can still set its callbacks after add().
            getThreadController().post(() -> {
                // If the child has finished by the time this pass runs, it is handled as a finish.
                // Its error can then still end the queue, and as the last child it can still
                // complete the queue.
                if (task.isFinished()) onChildFinish(task);
                else startReadyChildren();
            });
        }
    }

    public List<Task> getChildren() {
        List<Task> result = new ArrayList<>();
        for (Child c : children) result.add(c.task);
        return result;
    }

    @Override
    protected void doStart() {
        launched = true;
        for (Child c : children) {
            // A child that failed before the queue started reached onChildFinish while launched
            // was false and was ignored there, so its error is caught here instead.
            if (!c.canFail && c.task.isFinished() && c.task.getError() != null) {
                errorFinish(c.task.getError());
                return;
            }
        }
        startReadyChildren();
        // This check lets an empty queue, or one whose children have all finished already,
        // complete right away in doStart.
        checkAllFinished();
    }

    private void startReadyChildren() {
        boolean earlierPending = false;
        // The loop walks a copy because starting a child can run callbacks that add children to
        // the list.
        for (Child c : new ArrayList<>(children)) {
            // Starting a child can end the queue on the spot, for example through a synchronous
            // error finish, and then nothing more may start.
            if (!isRunning()) return;
            // Example with A parallel, B successive and C parallel. A starts and is still pending.
            // B waits because an earlier child is pending. C starts. When A finishes, the next
            // pass starts B.
            if (!c.task.isStarted() && !(c.successive && earlierPending)) c.task.start();
            // An unstarted successive child also stays pending, so every child added after it that
            // is successive waits behind it too.
            if (!c.task.isFinished()) earlierPending = true;
        }
    }

    private void onChildFinish(Task task) {
        task.onFinishSignal.remove(childFinish);
        // A finish that comes before doStart or after the queue has ended changes nothing. doStart
        // rescans the children for errors that came before it.
        if (!launched || !isRunning()) return;
        Child child = null;
        for (Child c : children) {
            // If the same task was added more than once, the last entry's canFail flag decides.
            if (c.task == task) child = c;
        }
        // An error from a child added with canFail is treated like a normal finish.
        if (child != null && !child.canFail && task.getError() != null) {
            errorFinish(task.getError());
            return;
        }
        startReadyChildren();
        checkAllFinished();
    }

    private void checkAllFinished() {
        // This keeps done() from being called after an error finish or a cancel has already ended
        // the queue.
        if (!isRunning()) return;
        for (Child c : children) {
            if (!c.task.isFinished()) return;
        }
        done();
    }

    @Override
    protected void doCancel() {
        for (Child c : new ArrayList<>(children)) {
            // The listener is removed before the cancel, so a cancelled child's finish never comes
            // back into onChildFinish.
            c.task.onFinishSignal.remove(childFinish);
            c.task.cancel();
        }
    }
}
