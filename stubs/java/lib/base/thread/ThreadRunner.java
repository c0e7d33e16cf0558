// Stand-in for the GL thread (the engine is not rebuilt): the render work runs on the given looper; an invalidate asks for one frame.
package lib.base.thread;

import android.os.Looper;

import rs.lib.mp.thread.ThreadController;

public class ThreadRunner extends ThreadController {
    private final Invalidator invalidator = new Invalidator();
    private Runnable frame;
    private boolean stopped;

    public ThreadRunner(Looper looper) {
        super(looper);
    }

    /** The frame an invalidate runs. */
    public void setFrame(Runnable value) { frame = value; }

    public Invalidator getInvalidator() { return invalidator; }

    public boolean isStopped() { return stopped; }

    @Override
    public void stop(boolean wait) {
        stopped = true;
        super.stop(wait);
    }

    public class Invalidator {
        private boolean pending;

        public void invalidate() {
            if (pending || stopped || frame == null) return;
            pending = true;
            post(() -> {
                pending = false;
                if (!stopped) frame.run();
            });
        }
    }
}
