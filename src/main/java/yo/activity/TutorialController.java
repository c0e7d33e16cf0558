/*
 * Shows the time-swipe hint as a long toast; show leads to the same hint.
 */
package yo.activity;

import androidx.fragment.app.Fragment;

/** The main screen's tutorials. */
public class TutorialController {
    private final Fragment fragment;

    public TutorialController(Fragment fragment) {
        this.fragment = fragment;
    }

    /** The main screen's tutorial: how to see the weather at another time. */
    public void show() {
        showTimeSwipeTutorial();
    }

    /** Tells how to swipe the time bar to see another time. */
    public void showTimeSwipeTutorial() {
        // Needs the fragment attached to an activity, which gives the toast its context.
        android.widget.Toast.makeText(fragment.getActivity(), rs.lib.mp.locale.RsLocale.get("Swipe the time bar to see the weather at another time"), android.widget.Toast.LENGTH_LONG).show();
    }
}
