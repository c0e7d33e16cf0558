package rs.lib.mp.task;

import rs.lib.mp.event.Event;

public class TaskEvent extends Event {
    public static final String start = "onStart";

    public TaskEvent(String type) {
        super(type);
    }

    public TaskEvent(String type, Task task) {
        super(type);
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
}
