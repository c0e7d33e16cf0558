/*
 * Holds the fragment it was built with until dispose() clears the reference.
 */
package yo.activity;

import androidx.fragment.app.Fragment;

import android.content.Intent;

/** Keeps the alarm clock in step with the app; started when the app is ready. */
public class AlarmSync {
    private Fragment fragment;

    public AlarmSync(Fragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    public void onIntent(Intent intent) {
    }

    public void dispose() {
        fragment = null;
    }
}
