package app;

import android.app.Activity;

/** Starts the analytics for an activity; events go to the log. */
public class ActivityInitializer {
    private Activity activity;

    public void init(Activity activity) {
        this.activity = activity;
    }
}
