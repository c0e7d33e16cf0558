// Stand-in for the landscape engine's actor (the engine is not rebuilt): a display container in a landscape view with a direction, depth, speeds and a script.
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.task.Task;

public class LandscapeActor extends DisplayContainer {
    protected final LandscapeView landscapeView;
    protected float myWorldZ;
    public float vx, vz;
    private int direction = 1;
    private Task script;

    public LandscapeActor(LandscapeView landscapeView, DisplayContainer content) {
        this.landscapeView = landscapeView;
        addChild(content);
    }

    public LandscapeView getLandscapeView() { return landscapeView; }

    protected void setMyInteractive(boolean value) { setInteractive(value); }

    public void setProjector(Object projector) {
    }

    public void setZOrderUpdateEnabled(boolean value) {
    }

    public int getDirection() { return direction; }

    public void setDirection(int sign) { direction = sign; }

    public int getDirectionSign() { return direction < 0 ? -1 : 1; }

    public float getWorldZ() { return myWorldZ; }

    /** Depth scale; the stand-in has no perspective. */
    public float getZScale() { return 1f; }

    public Task getScript() { return script; }

    public void setScript(Task value) { script = value; }
}
