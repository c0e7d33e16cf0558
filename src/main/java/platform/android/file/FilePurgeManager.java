/*
 * One shared instance, created on the first geti call, exposes a single Task2 that file tasks are
 * gathered in.
 */
package platform.android.file;

import rs.lib.mp.task.Task2;

/** Purges the app's stale files; its running file tasks are gathered in one task (debug builds watch it). */
public class FilePurgeManager {
    private static FilePurgeManager instance;
    /**
     * Never replaced, so every caller sees the same one.
     */
    private final Task2 runningFileTasks = new Task2();

    public static FilePurgeManager geti() {
        if (instance == null) {
            instance = new FilePurgeManager();
        }
        return instance;
    }

    public Task2 getRunningFileTasks() {
        return runningFileTasks;
    }
}
