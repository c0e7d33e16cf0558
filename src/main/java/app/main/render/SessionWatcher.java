/*
 * Owns no timer of its own: each isActive call asks the controller. dispose drops the controller,
 * so isActive answers false from then on.
 */
package app.main.render;

import app.main.AppController;

/**
 * Tells whether the user's session is active: it is while the user is using the screen, from an
 * interaction (which restarts the controller's content timer) until that timer's tick a minute
 * after the last one; a start of the content stops the timer and so ends it too.
 */
public class SessionWatcher {
    private AppController app;

    public SessionWatcher(AppController app) {
        this.app = app;
    }

    /** The content timer ticked: the session is over, as the timer no longer runs. */
    public void tick() {
    }

    public boolean isActive() {
        // The null check makes calls after dispose return false instead of throwing.
        return app != null && app.isContentTimerRunning();
    }

    public void dispose() {
        app = null;
    }
}
