/*
 * Runs the stage's frames on the main thread without a GL context. The constructor points the
 * thread runner's frame callback at the render holder's renderer. Attaching to a window posts the
 * surface-created signal through that same runner, and onResume goes through the runner's
 * invalidator.
 */
package app.main.gl;

import android.os.Looper;

import app.main.AppController;
import app.main.view.StageSurface;
import lib.base.sound.SoundPlayer;
import lib.base.thread.ThreadRunner;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The surface of the main screen's stage. There is no GL here: the render thread is the main
 * looper, the surface counts as created once the view is attached, and a frame lays the stage out.
 */
public class AppGlView extends StageSurface {
    /** The renderer's own settings. */
    public static class StageRenderer {
        private SoundPlayer soundPlayer;

        public void setSoundPlayer(SoundPlayer player) {
            soundPlayer = player;
        }
    }

    public final Signal<Event> surfaceCreatedSignal = new Signal<>();
    public final StageRenderer stageRenderer = new StageRenderer();
    private final AppController app;
    private final ThreadRunner threadController = new ThreadRunner(Looper.getMainLooper());
    private int debugFlags;

    public AppGlView(AppController app) {
        super(app.getContext());
        this.app = app;
        // The renderer is looked up through the app on every frame rather than captured here, so
        // the render holder must exist by the time the first frame runs.
        threadController.setFrame(() -> app.getRenderHolder().getRenderer().onDrawFrame());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted rather than dispatched at once, so listeners run on a later pass of the main
        // looper, after the attach call has returned.
        threadController.post(() -> surfaceCreatedSignal.dispatch(new Event("surfaceCreated")));
    }

    public ThreadRunner getThreadController() {
        return threadController;
    }

    public void setDebugFlags(int flags) {
        debugFlags = flags;
    }

    public void onResume() {
        threadController.getInvalidator().invalidate();
    }

    public void onPause() {
    }
}
