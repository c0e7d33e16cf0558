package rs.lib.mp.task;

import rs.lib.mp.event.Event;

public class TaskEvent extends Event {
    private final Task task;

    public TaskEvent(String type, Task task) {
        super(type);
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public int getUnits() {
        return task.getUnits();
    }

    public int getTotalUnits() {
        return task.getTotalUnits();
    }
}
