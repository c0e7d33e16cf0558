package rs.lib.mp.task;

/**
 * A task that its owner starts and finishes by hand, with done() or errorFinish().
 */
public class ManualTask extends Task2 {
}
