// Stand-in for a GL texture atlas load (the engine is not rebuilt): loads no pixels; the atlas is there when the task finishes on its thread.
package rs.lib.gl.texture;

import rs.lib.mp.task.Task2;

public class TextureAtlasLoadTask extends Task2 {
    public final String path;
    public int loadMode;
    private TextureAtlas atlas;

    public TextureAtlasLoadTask(Object renderer, String path) {
        this.path = path;
        setName("TextureAtlasLoadTask " + path);
    }

    public TextureAtlas getAtlas() { return atlas; }

    @Override
    protected void doStart() {
        getThreadController().post(() -> {
            if (isFinished()) return;
            atlas = new TextureAtlas();
            done();
        });
    }
}
