// Stand-in for the GL engine's image sprite (the engine is not rebuilt): a named texture region with a size.
package rs.lib.pixi;

import rs.lib.mp.display.DisplayObject;

public class Image extends DisplayObject {
    public Image(String textureName) {
        name = textureName;
        myWidth = 16;
        myHeight = 16;
    }
}
