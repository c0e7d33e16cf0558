/*
 * Gives the program's tasks a common base over Task, plus four callback interfaces that add
 * nothing to Task.Callback but their names.
 */
package rs.lib.mp.task;

/**
 * The task that most of the program's own tasks extend.
 */
public class Task2 extends Task {
    public interface Callback extends Task.Callback {
    }

    public interface FinishCallback extends Task.Callback {
    }

    public interface FinishListener extends Task.Callback {
    }

    public interface Listener extends Task.Callback {
    }
}
