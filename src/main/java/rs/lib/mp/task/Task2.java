package rs.lib.mp.task;

/**
 * The task that most of the program's own tasks extend.
 */
public class Task2 extends Task {
}
