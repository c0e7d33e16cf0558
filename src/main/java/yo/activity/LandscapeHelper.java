package yo.activity;

import androidx.fragment.app.Fragment;

/** Follows the main screen's start and stop for the landscape parts. */
public class LandscapeHelper {
    private Fragment fragment;
    private boolean started;

    public LandscapeHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public void dispose() {
        fragment = null;
    }
}
