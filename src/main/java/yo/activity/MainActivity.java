/*
 * Hosts MainFragment on the main thread controller and passes on the activity callbacks the
 * fragment needs: new intents, post-resume and window focus. It also tracks whether it is paused
 * and switches showing over the lock screen on and off for alarms. User interaction and key events
 * go out as signals.
 */
package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import app.core.ui.BaseActivity;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/** The launcher activity: it hosts MainFragment and hands it the activity's events. */
public class MainActivity extends BaseActivity<MainFragment> {
    public final Signal<Event> onUserInteractionSignal = new Signal<>();
    private boolean alarmWindowMode;
    /**
     * True until the first onResume.
     */
    private boolean activityPaused = true;

    public MainActivity() {
        super(ThreadController.main, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
    }

    @Override
    protected MainFragment doCreateFragment(Bundle savedInstanceState) {
        return new MainFragment();
    }

    public boolean isPaused() {
        return activityPaused;
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so code that runs during the resume already sees the
        // activity as not paused; onPause sets it before super in the same way.
        activityPaused = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        activityPaused = true;
        super.onPause();
    }

    public boolean isAlarmWindowMode() {
        return alarmWindowMode;
    }

    /** An alarm shows the screen over the lock screen. */
    public void enterAlarmWindowMode() {
        alarmWindowMode = true;
        // setShowWhenLocked and setTurnScreenOn are Activity methods from API 27 on.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
    }

    public void exitAlarmWindowMode() {
        alarmWindowMode = false;
        setShowWhenLocked(false);
        setTurnScreenOn(false);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        onUserInteractionSignal.dispatch(new Event("userInteraction"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MainFragment fragment = getFragment();
        // The fragment may not be created yet, so each forward checks for null.
        if (fragment != null) fragment.onNewIntent(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        MainFragment fragment = getFragment();
        if (fragment != null) fragment.onPostResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MainFragment fragment = getFragment();
        if (fragment != null) fragment.onWindowFocusChanged(hasFocus);
    }

    /** The activity's key events, for the stage's debug keys. */
    public final rs.lib.mp.event.Signal<base.lib.input.KeyboardEvent> keyEvent = new rs.lib.mp.event.Signal<>();

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Listeners get every key event, down and up, before normal dispatch; the return value
        // still comes from the default handling, so listeners can't consume a key.
        keyEvent.dispatch(new base.lib.input.KeyboardEvent(event));
        return super.dispatchKeyEvent(event);
    }
}
