/*
 * Keeps a started flag for the queue of main-screen dialogs and shows the new-landscapes notice as
 * a plain alert.
 */
package yo.activity;

import androidx.fragment.app.Fragment;

/** The dialogs offered one after another once the app is ready. */
public class DialogQueue {
    private final Fragment fragment;
    private boolean started;

    public DialogQueue(Fragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        // Only sets the flag, so calling it twice is the same as once.
        started = true;
    }

    /** Tells of the new landscapes. */
    public void showNewLandscapesGuide() {
        // Needs the fragment attached to an activity; the OK button has no listener, so it only
        // dismisses the alert.
        new android.app.AlertDialog.Builder(fragment.getActivity())
                .setMessage(rs.lib.mp.locale.RsLocale.get("New landscapes are here"))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Runs the queue now, for a test from the debug menu. */
    public void runTest() {
        start();
    }
}
