// Stand-in for the GL UI theme (the engine is not rebuilt): a font style name and a text colour, the theme's "color" once one is applied.
package rs.lib.gl.ui;

import rs.lib.mp.ui.theme.Theme;

public class RsThemeImpl extends Theme {
    public String getFontStyle() { return "default"; }
    public int getTextColor() {
        Object color = getValue("color");
        return color == null ? 0xFFFFFF : (Integer) color;
    }
}
