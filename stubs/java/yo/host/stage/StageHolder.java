// Stand-in for the holder of the landscape stage (the engine is not rebuilt): the stage, its start, pause and resume.
package yo.host.stage;

import yo.lib.gl.stage.YoStage;

public class StageHolder {
    protected YoStage stage;
    private boolean started, paused;

    public YoStage getStage() { return stage; }

    public void init() {
    }

    public void prepare() {
    }

    public void start() { started = true; }

    public boolean isStarted() { return started; }

    public boolean isPaused() { return paused; }

    public void requestPause() { paused = true; }

    public void requestResume() { paused = false; }

    public void dispose() {
        if (stage != null) stage.dispose();
        stage = null;
    }
}
