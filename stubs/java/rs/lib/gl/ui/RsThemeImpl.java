// Stand-in for the GL UI theme (the engine is not rebuilt): a font style name and a text colour.
package rs.lib.gl.ui;

public class RsThemeImpl {
    public String getFontStyle() { return "default"; }
    public int getTextColor() { return 0xFFFFFF; }
}
