// Stand-in for the GL engine's texture atlas (the engine is not rebuilt): makes images by region name, loads no pixels.
package rs.lib.gl.texture;

import rs.lib.pixi.Image;

public class TextureAtlas {
    public Image createImage(String name) {
        return new Image(name);
    }

    public void release() {
    }
}
