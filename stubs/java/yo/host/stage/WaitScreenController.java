// Stand-in for the wait screen's controller (the engine is not rebuilt): owns the wait screen.
package yo.host.stage;

import yo.lib.gl.ui.screen.wait.WaitScreen;

public class WaitScreenController {
    public String name;
    private final WaitScreen screen = new WaitScreen();
    private boolean started;

    public WaitScreenController(Object renderer) {
    }

    public WaitScreen getScreen() { return screen; }

    public boolean isStarted() { return started; }

    public void start() { started = true; }
}
