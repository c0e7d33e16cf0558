package yo.activity;

import androidx.fragment.app.Fragment;

/** The main screen's menu; it holds no open state of its own here. */
public class MenuController {
    private Fragment fragment;

    public MenuController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void restore() {
    }

    public void onAppReady() {
    }

    public void onStart() {
    }

    public void onLandscapeUpdated() {
    }

    public boolean onBackPressed() {
        return false;
    }

    public void dispose() {
        fragment = null;
    }
}
