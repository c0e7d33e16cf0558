/*
 * Holds the fragment for showing queued main-screen dialogs and lets go of it on dispose.
 */
package yo.activity;

import androidx.fragment.app.Fragment;

/** Dialogs of the main screen waiting for their turn; nothing is pending until one is queued. */
public class DialogController {
    private Fragment fragment;

    public DialogController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void showPending() {
    }

    public void dispose() {
        fragment = null;
    }
}
