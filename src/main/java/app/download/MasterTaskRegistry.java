package app.download;

import java.util.HashMap;
import java.util.Map;

import yo.host.App;

/**
 * Maps each URL to its master task while that task runs, so tasks asking for the same URL share
 * one download.
 */
public class MasterTaskRegistry {
    private static MasterTaskRegistry instance;
    // key is URL, value is the master task
    // pending task can be found in this list
    private Map<String, FileDownloadMasterTask> pendingTasks = new HashMap<>();

    /**
     * Lazy singleton without locking; its methods assert the main thread.
     */
    public static MasterTaskRegistry getInstance() {
        if (instance == null) {
            instance = new MasterTaskRegistry();
        }

        return instance;
    }

    private void debugLog(String format, Object... args) {
        // debug output is turned off
    }

    /**
     * Returns {@link FileDownloadMasterTask} instance that is already registered under given URL.
     */
    public synchronized FileDownloadMasterTask findPending(String url) {
        App.get().mainThread.assertThread();
        FileDownloadMasterTask result = pendingTasks.get(url);
        debugLog("findPendingMasterTask: %s, pending=%b", url, result != null);
        return result;
    }

    /**
     * Removes registered {@link FileDownloadMasterTask}.
     */
    public synchronized void onTaskFinished(FileDownloadMasterTask task) {
        App.get().mainThread.assertThread();
        String key = task.getUrl().toString();
        debugLog("onDownloadTaskFinish: %s, success=%b", key, task.isSuccess());
        // Removing by URL clears the entry even if it belongs to another task registered under
        // that URL later.
        pendingTasks.remove(key);
    }

    /**
     * Called when {@link FileDownloadMasterTask} is being executed. It's registered in
     * {@code pendingTasks} list and can be found for other waiting tasks
     */
    public synchronized void onTaskStarted(FileDownloadMasterTask task) {
        App.get().mainThread.assertThread();
        String key = task.getUrl().toString();
        debugLog("onDownloadTaskStarted: %s", key);
        // A second task started for the same URL replaces the earlier entry.
        pendingTasks.put(key, task);
    }

}
