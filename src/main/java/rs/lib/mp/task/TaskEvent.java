/*
 * Wraps a task in an Event by storing it as the event's target. getTask() casts the target back,
 * and the data, the unit counts and the retry handle all read through that task. The consumed flag
 * starts false, and only consume() sets it.
 */
package rs.lib.mp.task;

import rs.lib.mp.event.Event;

public class TaskEvent extends Event {
    public static final String start = "onStart";

    public TaskEvent(String type) {
        super(type);
    }

    public TaskEvent(String type, Task task) {
        super(type);
        // Only this constructor sets target here, so getUnits() and getTotalUnits() need an event
        // built this way.
        target = task;
    }

    public Task getTask() {
        return (Task) target;
    }

    /** The task the event is about. */
    public Task getData() {
        return getTask();
    }

    public int getUnits() {
        return getTask().getUnits();
    }

    public int getTotalUnits() {
        return getTask().getTotalUnits();
    }

    private boolean consumed;

    /** A listener takes the event over (it shows an error itself, say). */
    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    /** What a listener retries the task through after an error: the task. */
    public Task getRetryHandle() {
        return getTask();
    }
}
