// Stand-in for the GL progress renderer (the engine is not rebuilt): keeps the atlas it would draw with.
package lib.base.render.ui;

import rs.lib.gl.texture.TextureAtlas;

public class ProgressRenderer {
    private TextureAtlas atlas;

    public TextureAtlas getAtlas() { return atlas; }

    public void setAtlas(TextureAtlas value) { atlas = value; }
}
