/*
 * Remembers the alarm that onAlarmStarted() reports until back is pressed, and holds the fragment
 * until dispose().
 */
package yo.activity;

import androidx.fragment.app.Fragment;

import android.content.Intent;

import yo.alarm.lib.event.AlarmEvent;

/** The main screen's part when an alarm of the app's alarm clock rings. */
public class AlarmHandler {
    private Fragment fragment;
    private AlarmEvent alarm;

    public AlarmHandler(Fragment fragment) {
        this.fragment = fragment;
    }

    public void onAlarmStarted(AlarmEvent event) {
        alarm = event;
    }

    public void handleIntent(Intent intent) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Back closes a ringing alarm's window first. */
    public boolean onBackPressed() {
        // Without a recorded alarm, back is not consumed. With one, the first press clears it and
        // returns true, so a second press goes on as usual.
        if (alarm == null) {
            return false;
        }
        alarm = null;
        return true;
    }

    public void dispose() {
        fragment = null;
    }
}
