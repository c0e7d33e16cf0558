// Stand-in for the GL engine's font manager (the engine is not rebuilt): the screen's dpi id and the styles.
package rs.lib.mp.text.font;

public class FontManager {
    private int dpiId;
    private FontStyles styles;

    public int getDpiId() { return dpiId; }
    public void setDpiId(int value) { dpiId = value; }
    public FontStyles getStyles() { return styles; }
    public void setStyles(FontStyles value) { styles = value; }
}
