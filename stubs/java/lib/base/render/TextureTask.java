// Stand-in for a GL texture load (the engine is not rebuilt): loads no pixels and finishes on its thread.
package lib.base.render;

import rs.lib.mp.task.Task2;

public class TextureTask extends Task2 {
    private rs.lib.mp.display.texture.Texture texture;

    /** The texture once loaded. */
    public rs.lib.mp.display.texture.Texture getTexture() { return texture; }

    @Override
    protected void doStart() {
        getThreadController().post(() -> {
            if (isFinished()) return;
            texture = new rs.lib.mp.display.texture.Texture(getName());
            done();
        });
    }
}
