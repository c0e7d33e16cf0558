// Stand-in for the GL engine's image sprite (the engine is not rebuilt): a texture with a tint colour, 16 px square, drawing nothing.
package rs.android.display.sprite;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.texture.Texture;

public class ImageSprite extends DisplayObject {
    public final Texture texture;
    private int color;

    public ImageSprite(Texture texture) {
        this.texture = texture;
        myWidth = 16;
        myHeight = 16;
    }

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }
}
