package app.main.render;

import app.main.AppController;
import rs.lib.mp.time.TimeUtils;

/** Tells whether the user's session is active: it is while a tick comes within ten minutes of the last. */
public class SessionWatcher {
    private static final long SESSION_GAP_MS = 10 * 60 * 1000L;
    private AppController app;
    private long lastTick = TimeUtils.now();

    public SessionWatcher(AppController app) {
        this.app = app;
    }

    public void tick() {
        lastTick = TimeUtils.now();
    }

    public boolean isActive() {
        return TimeUtils.now() - lastTick < SESSION_GAP_MS;
    }

    public void dispose() {
        app = null;
    }
}
