/*
 * Holds the stage's task queue, a single onReady hook that AppController calls when the app is
 * ready, and the stage's answer to Back.
 */
package yo.activity;

import rs.lib.mp.task.TaskQueue;

/** The main screen's stage: its task queue, a call once it is ready, and its part in Back. */
public class StageController {
    public Runnable onReady;
    /** The stage's tasks (a landscape select, an import) start as they are added. */
    private final TaskQueue taskQueue = new TaskQueue() {
        @Override
        public void add(rs.lib.mp.task.Task task, boolean canFail, String mode) {
            // Starts each task as it arrives; canFail and mode are passed in but don't change
            // that, and the queue keeps no list.
            task.start();
        }
    };

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    void ready() {
        // Read once into a local, so the run uses the same runnable the null check saw; with none
        // set, ready does nothing.
        Runnable r = onReady;
        if (r != null) r.run();
    }

    public boolean onBackPressed() {
        return false;
    }
}
