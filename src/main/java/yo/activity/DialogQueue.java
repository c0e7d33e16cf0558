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
        started = true;
    }
}
