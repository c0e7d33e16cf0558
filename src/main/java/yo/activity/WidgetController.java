/*
 * Holds the fragment for the main screen's widget work until dispose drops it.
 */
package yo.activity;

import androidx.fragment.app.Fragment;

/** The main screen's part in the home-screen widgets: started when the app is ready. */
public class WidgetController {
    private Fragment fragment;

    public WidgetController(Fragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    public void dispose() {
        fragment = null;
    }
}
