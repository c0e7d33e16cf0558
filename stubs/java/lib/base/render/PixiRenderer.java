// Stand-in for the GL renderer (the engine is not rebuilt): a frame lays the stage out, draws nothing, then runs the calls queued for after it.
package lib.base.render;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.display.Stage;
import rs.lib.mp.stage.ui.UiManager;

public class PixiRenderer {
    public final List<Runnable> afterRenderQueue = new ArrayList<>();
    private final Stage stage;
    private boolean paused;

    public PixiRenderer(Stage stage) {
        this.stage = stage;
        stage.setRenderer(this);
    }

    public Stage getStage() { return stage; }

    public UiManager getUiManager() { return stage.getUiManager(); }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean value) { paused = value; }

    public void onDrawFrame(Object gl) {
        onDrawFrame();
    }

    public void onDrawFrame() {
        if (paused) return;
        stage.validate();
        List<Runnable> calls = new ArrayList<>(afterRenderQueue);
        afterRenderQueue.clear();
        for (Runnable r : calls) r.run();
    }
}
