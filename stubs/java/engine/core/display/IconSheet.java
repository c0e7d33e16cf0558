// Stand-in for the GL engine's icon sheet (the engine is not rebuilt): makes icon clips of one sprite sheet, loads no pixels.
package engine.core.display;

import rs.lib.pixi.Image;

public class IconSheet {
    private final String sheetName;

    public IconSheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public Image createClip() {
        return new Image(sheetName);
    }

    public void dispose() {
    }
}
