/*
 * Posts a tick on the main looper at every minute boundary while started; each tick posts the next
 * one before it notifies listeners.
 */
package yo.host.ui.location.organizer.clock;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.Signal;

/** Ticks at the start of every minute while running, so the rows' local times stay current. */
public class TimeTicker {
    public final Signal<Object> onTick = new Signal<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = () -> {
        // Posting before the dispatch lets a listener's stop() remove this new post.
        schedule();
        onTick.dispatch(null);
    };
    private boolean running;

    public void start() {
        if (running) return;
        running = true;
        schedule();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }

    private void schedule() {
        // Waits until the next whole minute: at 12,500 ms past the minute the wait is 47,500 ms,
        // and exactly on the minute it is a full 60,000.
        handler.postDelayed(tick, 60000 - System.currentTimeMillis() % 60000);
    }
}
