package yo.activity;

import rs.lib.mp.task.TaskQueue;

/** The main screen's stage: its task queue, a call once it is ready, and its part in Back. */
public class StageController {
    public Runnable onReady;
    private final TaskQueue taskQueue = new TaskQueue();

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    void ready() {
        Runnable r = onReady;
        if (r != null) r.run();
    }

    public boolean onBackPressed() {
        return false;
    }
}
