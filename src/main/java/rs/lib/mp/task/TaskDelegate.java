/*
 * Keeps the task it stands for in the public field target, for users of the delegate to read.
 */
package rs.lib.mp.task;

/** A task that stands for another one, its target. */
public class TaskDelegate extends Task {
    public Task target;
}
