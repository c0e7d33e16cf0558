/*
 * A TaskEvent of type "newTask" carrying the started task.
 */
package rs.lib.mp.task;

/** Tells that a new task was started. */
public class NewTaskEvent extends TaskEvent {
    public NewTaskEvent(Task task) {
        super("newTask", task);
    }
}
