/*
 * Holds the surface reference only until dispose clears it, so the surface can be released
 * afterwards.
 */
package base.lib.debug;

import app.main.view.StageSurface;

/** The debug panel's hold on the stage's surface, for reloads; dispose lets it go. */
public class ReloadController {
    private StageSurface surface;

    public ReloadController(StageSurface surface) {
        this.surface = surface;
    }

    public void dispose() {
        surface = null;
    }
}
