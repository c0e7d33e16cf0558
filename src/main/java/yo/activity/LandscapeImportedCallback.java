/*
 * Logs the id of an imported landscape when run, keeping the fragment and id it was given.
 */
package yo.activity;

import androidx.fragment.app.Fragment;

import app.core.AppLog;

/** Runs on the main thread once an imported landscape is being selected. */
public class LandscapeImportedCallback implements Runnable {
    private final Fragment fragment;
    private final String landscapeId;

    public LandscapeImportedCallback(Fragment fragment, String landscapeId) {
        this.fragment = fragment;
        this.landscapeId = landscapeId;
    }

    @Override
    public void run() {
        AppLog.log("landscape imported: " + landscapeId);
    }
}
