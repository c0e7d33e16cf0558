package rs.lib.mp.task;

/** Tells that a task was added to a manager's running tasks. */
public class TaskAddedEvent extends TaskEvent {
    public TaskAddedEvent(Task task) {
        super("taskAdded", task);
    }
}
