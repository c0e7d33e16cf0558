/*
 * A task queue that begins with the UI atlas load for the given renderer; more tasks can be added
 * before it runs.
 */
package yo.host;

import lib.base.DpiConfig;
import rs.lib.gl.texture.TextureAtlas;
import rs.lib.gl.texture.TextureAtlasLoadTask;
import rs.lib.mp.task.TaskQueue;

/** Loads what the screen's UI draws with, before the wait screen goes: the UI atlas of the screen's density, and any task added. */
public class UiPreloadTask extends TaskQueue {
    /**
     * The density id is read once, at construction.
     */
    public final int dpiId = DpiConfig.dpiId;
    private TextureAtlasLoadTask uiAtlasTask;

    public UiPreloadTask(Object renderer) {
        uiAtlasTask = new TextureAtlasLoadTask(renderer, "ui");
        add(uiAtlasTask);
    }

    public TextureAtlasLoadTask getUiAtlasTask() {
        return uiAtlasTask;
    }

    public TextureAtlas getUiAtlas() {
        // Returns null after release(), and otherwise whatever the load task holds at that moment.
        return uiAtlasTask == null ? null : uiAtlasTask.getAtlas();
    }

    /** The atlas is handed on; the task no longer holds it. */
    public void release() {
        // After this, both getters return null.
        uiAtlasTask = null;
    }
}
