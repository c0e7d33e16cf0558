package yo.activity;

import androidx.fragment.app.Fragment;

/** The main screen's tutorials. */
public class TutorialController {
    private final Fragment fragment;

    public TutorialController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void show() {
    }
}
